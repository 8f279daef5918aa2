/*
 * Room DAO over the channels and favourites tables. Channel reads come sorted by number, either as
 * a Flow that emits the list again after changes or as a one-shot suspend call. Writes replace the
 * whole table, prune it by playlist or set EPG ids. replaceAll runs clear then insertAll in one
 * transaction, so both commit together or neither does.
 */
package io.github.ixdenor.channelbox.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ChannelDao {
    @Query("SELECT * FROM channels ORDER BY number")
    abstract fun observeAll(): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels ORDER BY number")
    abstract suspend fun getAll(): List<ChannelEntity>

    @Query("SELECT * FROM channels WHERE playlistId = :playlistId")
    abstract suspend fun forPlaylist(playlistId: String): List<ChannelEntity>

    /**
     * A row with the same primary key id is replaced by the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(channels: List<ChannelEntity>)

    @Query("DELETE FROM channels")
    abstract suspend fun clear()

    @Transaction
    open suspend fun replaceAll(channels: List<ChannelEntity>) {
        clear(); insertAll(channels)
    }

    @Query("SELECT favouriteId FROM favourites")
    abstract fun observeFavorites(): Flow<List<String>>

    /**
     * Adding an id that is already stored leaves the existing row as it is.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun addFavorite(favorite: FavoriteEntity)

    @Query("DELETE FROM favourites WHERE favouriteId = :id")
    abstract suspend fun removeFavorite(id: String)

    @Query("DELETE FROM channels WHERE playlistId = :playlistId")
    abstract suspend fun deleteForPlaylist(playlistId: String)

    // an empty [keep] deletes every channel
    @Query("DELETE FROM channels WHERE coalesce(playlistId, '') NOT IN (:keep)")
    abstract suspend fun deleteOtherPlaylists(keep: List<String>)

    /**
     * A row matches when streamUrl equals id or its own id starts with id plus '#', e.g. id "abc"
     * hits "abc#2" but not "abcd".
     */
    @Query("UPDATE channels SET epgId = :epgId WHERE streamUrl = :id OR instr(id, :id || '#') = 1")
    abstract suspend fun setEpgId(id: String, epgId: String?)
}
