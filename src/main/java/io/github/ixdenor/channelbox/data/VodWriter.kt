package io.github.ixdenor.channelbox.data

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import java.io.Closeable

/**
 * Bulk VOD ingest that commits in [BATCH]-row transactions. Every chunk is inserted through
 * `insertAllBlocking`, and the ids written are recorded in `vod_keep`.
 *
 * [finish] re-keys stored progress rows that lack the playlist prefix, then drops the playlist's
 * VOD rows that this ingest did not write.
 */
class VodWriter(
    private val db: AppDatabase,
    private val playlistId: String,
) {
    private val batch = ArrayList<VodEntity>(BATCH)
    var count = 0
        private set
    private var started = false

    fun add(item: VodEntity) {
        batch.add(item)
        count++
        if (batch.size >= BATCH) flush()
    }

    private fun flush() {
        val sql = db.openHelper.writableDatabase
        db.runInTransaction {
            if (!started) {
                // The replace sweep at the end needs the set of streams this ingest kept.
                sql.execSQL(
                    "CREATE TABLE IF NOT EXISTS vod_keep " +
                        "(playlistId TEXT NOT NULL, id TEXT NOT NULL, PRIMARY KEY (playlistId, id))",
                )
                // Clears ids left by an earlier ingest of this playlist that never reached finish,
                // so the sweep keeps only ids written by this writer.
                sql.execSQL("DELETE FROM vod_keep WHERE playlistId = ?", arrayOf(playlistId))
                // The setup runs on the first flush only, even when that flush has no rows.
                started = true
            }
            if (batch.isNotEmpty()) {
                db.vod().insertAllBlocking(batch)
                // INSERT OR IGNORE records a repeated id once instead of failing the batch.
                sql.compileStatement("INSERT OR IGNORE INTO vod_keep (playlistId, id) VALUES (?, ?)").use { st ->
                    for (item in batch) {
                        st.clearBindings()
                        st.bindString(1, playlistId)
                        st.bindString(2, item.id)
                        st.executeInsert()
                    }
                }
            }
        }
        // Cleared only after the transaction returns, so if it throws the batch is still held.
        batch.clear()
    }

    /** Drop stale entries and keep user state attached to the streams themselves. */
    fun finish() {
        // Writes the tail left under BATCH and creates vod_keep even when no row was added. An
        // ingest with zero adds leaves vod_keep empty for this playlist, so the delete below
        // removes all of its VOD rows.
        flush()
        val sql = db.openHelper.writableDatabase
        // OR IGNORE skips a progress row whose prefixed id already exists. For example, with
        // playlist p1, progress id 42 becomes p1|42 only if vod holds p1|42.
        db.runInTransaction {
            // Re-key progress rows stored without the playlist prefix to the prefixed VOD ids.
            sql.execSQL(
                "UPDATE OR IGNORE vod_progress SET id = ? || '|' || id " +
                    "WHERE (? || '|' || id) IN (SELECT id FROM vod WHERE playlistId = ?)",
                arrayOf(playlistId, playlistId, playlistId),
            )
            sql.execSQL(
                "DELETE FROM vod WHERE playlistId = ? AND id NOT IN " +
                    "(SELECT id FROM vod_keep WHERE playlistId = ?)",
                arrayOf(playlistId, playlistId),
            )
            // Removes the keep list once the sweep has used it, so no ids carry into the next
            // ingest.
            sql.execSQL("DELETE FROM vod_keep WHERE playlistId = ?", arrayOf(playlistId))
        }
    }

    private companion object {
        // Rows per commit.
        const val BATCH = 1000
    }
}
