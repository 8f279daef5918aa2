/*
 * Room access to the vod and vod_progress tables: reads of one kind by category, search or series
 * key, a continue-watching join with saved progress, progress save and clear, and per-playlist
 * deletes. Kind arguments are compared against the stored VodKind strings.
 */
package io.github.ixdenor.channelbox.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VodDao {

    /** Page of one kind (movies, series shows, or episodes), optionally capped to [limit]. */
    @Query(
        "SELECT * FROM vod WHERE kind = :kind ORDER BY sortIndex DESC, title ASC" +
            " LIMIT CASE WHEN :limit > 0 THEN :limit ELSE -1 END",
    )
    /**
     * A limit of 0 or less becomes LIMIT -1, which SQLite reads as no cap. Sorting by sortIndex
     * DESC gives parse order, because the first entry stores 0, then -1, -2.
     */
    suspend fun allItems(kind: String, limit: Int): List<VodEntity>

    /** Category names of one kind with counts, largest first. */
    @Query("SELECT category AS name, COUNT(*) AS count FROM vod WHERE kind = :kind GROUP BY category ORDER BY count DESC, category ASC")
    suspend fun categories(kind: String): List<VodCategory>

    @Query(
        "SELECT * FROM vod WHERE kind = :kind AND category = :category ORDER BY sortIndex DESC, title ASC" +
            " LIMIT CASE WHEN :limit > 0 THEN :limit ELSE -1 END",
    )
    suspend fun categoryItems(kind: String, category: String, limit: Int): List<VodEntity>

    /** Episodes of one show, in season/episode order. */
    @Query("SELECT * FROM vod WHERE kind = 'episode' AND seriesKey = :seriesKey ORDER BY season ASC, episode ASC, sortIndex DESC")
    suspend fun episodes(seriesKey: String): List<VodEntity>

    /**
     * The query is used as a LIKE pattern unchanged, so the caller supplies the % wildcards and
     * escapes any literal % or _ with a backslash.
     */
    @Query(
        "SELECT * FROM vod WHERE kind = :kind AND (title LIKE :query ESCAPE '\\' OR category LIKE :query ESCAPE '\\')" +
            " ORDER BY sortIndex DESC, title ASC LIMIT CASE WHEN :limit > 0 THEN :limit ELSE -1 END",
    )
    suspend fun search(kind: String, query: String, limit: Int): List<VodEntity>

    /** In-progress, unfinished items of one kind, most recently played first (Continue watching). */
    @Query(
        "SELECT v.* FROM vod v INNER JOIN vod_progress p ON p.id = v.id" +
            " WHERE v.kind = :kind AND p.showId IS NULL AND p.duration > 0 AND p.position < p.duration - 5000" +
            " ORDER BY p.updated DESC",
    )
    /**
     * Rows with a showId are left out. An item stays unfinished only while position is more than
     * 5000 below duration: with duration 60000, position 55500 is dropped because 55500 is not
     * below 55000.
     */
    suspend fun continueWatching(kind: String): List<VodEntity>

    /** Count of items of one kind that have saved play progress. */
    @Query("SELECT COUNT(*) FROM vod v INNER JOIN vod_progress p ON p.id = v.id WHERE v.kind = :kind")
    suspend fun continueCount(kind: String): Int

    /** All saved progress, for overlay lookups. */
    @Query("SELECT * FROM vod_progress")
    fun observeProgress(): Flow<List<VodProgressEntity>>

    /**
     * Null when no position was saved for the id.
     */
    @Query("SELECT * FROM vod_progress WHERE id = :id")
    suspend fun progress(id: String): VodProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(p: VodProgressEntity)

    /** Removes an item's saved position. */
    @Query("DELETE FROM vod_progress WHERE id = :id")
    suspend fun clearProgress(id: String)

    @Query("SELECT COUNT(*) FROM vod WHERE kind = :kind")
    suspend fun count(kind: String): Int

    /**
     * REPLACE lets a reimport overwrite rows with the same playlist|url id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAllBlocking(items: List<VodEntity>)

    @Query("DELETE FROM vod WHERE playlistId = :playlistId")
    suspend fun deleteForPlaylist(playlistId: String)

    /**
     * An empty keep list deletes every vod row, since NOT IN () matches all rows.
     */
    @Query("DELETE FROM vod WHERE playlistId NOT IN (:keep)")
    suspend fun deleteOtherPlaylists(keep: List<String>)

    /**
     * Finds ids through the vod rows, so it must run before deleteForPlaylist, or it matches
     * nothing.
     */
    @Query("DELETE FROM vod_progress WHERE id IN (SELECT id FROM vod WHERE playlistId = :playlistId)")
    suspend fun deleteProgressForPlaylist(playlistId: String)

    @Query("DELETE FROM vod WHERE playlistId = :playlistId")
    fun deleteForPlaylistBlocking(playlistId: String)
}
