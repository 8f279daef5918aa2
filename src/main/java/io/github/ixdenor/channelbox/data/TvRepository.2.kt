package io.github.ixdenor.channelbox.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private val Context.settingsDataStore by preferencesDataStore(name = "settings")

class TvRepository private constructor(private val context: Context) {
    private val db = AppDatabase.get(context)
    private val settings = SettingsStore(context.settingsDataStore)

    // Serialises refresh operations so they can never overlap.
    private val mutex = Mutex()

    // User-facing status of the in-flight refresh.
    private val _state = MutableStateFlow<RefreshState>(RefreshState.Idle)
    private val _playlistErrors = MutableStateFlow<Map<String, String>>(emptyMap())

    suspend fun dropRemovedPlaylists() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val ids = settings.current().playlists.map { it.id }
            val writable = db.openHelper.writableDatabase
            val vodBefore = db.vod().count("movie") + db.vod().count("series")
            db.runInTransaction {
                if (ids.isEmpty()) {
                    writable.execSQL("DELETE FROM vod")
                } else {
                    val placeholders = ids.joinToString(",") { "?" }
                    writable.execSQL(
                        "DELETE FROM vod WHERE playlistId NOT IN ($placeholders)",
                        ids.toTypedArray(),
                    )
                    // Channels with no playlistId count as "main", so they survive only while
                    // "main" is among the configured ids.
                    writable.execSQL(
                        "DELETE FROM channels WHERE IFNULL(playlistId, 'main') NOT IN ($placeholders)",
                        ids.toTypedArray(),
                    )
                }
            }
            val vodAfter = db.vod().count("movie") + db.vod().count("series")
            // Row counts taken around the transaction let notification and compaction run only
            // when VOD rows were actually removed; channel-only deletions do neither.
            if (vodAfter != vodBefore) {
                vodChanged()
                // Called after the transaction has ended, because SQLite rejects VACUUM inside a
                // transaction.
                compact(forceVacuum = true)
            }
        }
    }

    suspend fun clearSavedData() = withContext(Dispatchers.IO) {
        mutex.withLock {
            db.withTransaction {
                db.channels().clear()
                db.vod().clear()
                // Long.MAX_VALUE as the cutoff removes every programme.
                db.programmes().pruneEndedBefore(Long.MAX_VALUE)
                db.programmes().clearUpcoming(Long.MAX_VALUE)
            }
            _playlistErrors.value = emptyMap()
            settings.setLastRefresh(0L)
            vodChanged()
            compact(forceVacuum = true)
        }
    }

    /**
     * Reclaims database file space left behind by deletions. Runs when at least 64 MiB are free, or
     * when forced and any free pages exist.
     */
    private fun compact(forceVacuum: Boolean = false) {
        try {
            val writable = db.openHelper.writableDatabase
            val freeBytes = pragmaValue(writable, "freelist_count") * pragmaValue(writable, "page_size")
            // With 4096-byte pages, the 64 MiB threshold means 16384 free pages; a forced call
            // needs just one.
            if (freeBytes < 64L * 1024L * 1024L && (!forceVacuum || freeBytes <= 0L)) return
            _state.value = RefreshState.Running("Freeing up storage…")
            writable.query("PRAGMA wal_checkpoint(TRUNCATE)").use { cursor -> cursor.moveToFirst() }
            writable.execSQL("VACUUM")
            writable.query("PRAGMA wal_checkpoint(TRUNCATE)").use { cursor -> cursor.moveToFirst() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Compaction is best-effort; failures are ignored.
        } finally {
            // Also runs on the early return, so any Running status is cleared either way.
            if (_state.value is RefreshState.Running) _state.value = RefreshState.Idle
        }
    }

    private fun pragmaValue(writable: SupportSQLiteDatabase, pragma: String): Long =
        writable.query("PRAGMA $pragma").use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }

}

/** User-facing status of a playlist refresh. */
sealed interface RefreshState {
    object Idle : RefreshState
    data class Running(val message: String, val mayUseDataSaver: Boolean = false) : RefreshState
}
