/*
 * Room DAO for the overrides table: observes all rows as a Flow, upserts lists with
 * replace-on-conflict, and deletes by id, all rows, or rows that carry no override.
 */
package io.github.ixdenor.channelbox.data

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OverrideDao {
    @Query("SELECT * FROM overrides")
    fun observeAll(): Flow<List<OverrideEntity>>

    @Query("DELETE FROM overrides WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Removes rows whose name, hidden, locked and position all hold their unset values.
     */
    @Query("DELETE FROM overrides WHERE name IS NULL AND hidden = 0 AND locked = 0 AND position IS NULL")
    suspend fun deleteEmpty()

    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun put(items: List<OverrideEntity>)

    @Query("DELETE FROM overrides")
    suspend fun resetEdits()
}
