/*
 * Room access to the recordings table: a live list ordered newest start first, one-shot reads, and
 * writes keyed by the generated id.
 */
package io.github.ixdenor.channelbox.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Recording metadata persistence. */
@Dao
interface RecordingDao {

    @Query("SELECT * FROM recordings ORDER BY start DESC")
    fun observeAll(): Flow<List<RecordingEntity>>

    @Query("SELECT * FROM recordings")
    suspend fun getAll(): List<RecordingEntity>

    /**
     * Yields null when no row has this id.
     */
    @Query("SELECT * FROM recordings WHERE id = :id")
    suspend fun get(id: Long): RecordingEntity?

    @Insert
    suspend fun insert(recording: RecordingEntity): Long

    /**
     * Matches the stored row by its primary key id.
     */
    @Update
    suspend fun update(recording: RecordingEntity)

    @Query("DELETE FROM recordings WHERE id = :id")
    suspend fun delete(id: Long)
}
