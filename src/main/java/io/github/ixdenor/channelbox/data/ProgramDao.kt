package io.github.ixdenor.channelbox.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProgramDao {

    /**
     * A row with rowId 0 gets a new key, so replacing only happens for rows that carry an existing
     * rowId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBlocking(programs: List<ProgramEntity>)

    @Query("DELETE FROM programs")
    suspend fun clear()

    /** Live updates of the programmes overlapping the given time window. */
    @Query(
        "SELECT * FROM programs WHERE stop > :from AND start < :to " +
            "ORDER BY epgId, start"
    )
    /**
     * Both bounds are strict. A programme that stops exactly at from, or starts exactly at to, is
     * left out.
     */
    fun observeWindow(from: Long, to: Long): Flow<List<ProgramEntity>>

    /** One-shot full-text search over programmes ending after [from]. */
    @Query(
        "SELECT p.* FROM programs p JOIN programs_fts f ON p.rowId = f.rowid " +
            "WHERE programs_fts MATCH :query AND p.stop > :from ORDER BY p.start"
    )
    /**
     * FTS rows join on rowid, and query uses MATCH syntax.
     */
    suspend fun search(query: String, from: Long): List<ProgramEntity>
}
