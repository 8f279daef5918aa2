package io.github.ixdenor.channelbox.data

import android.util.Xml
import androidx.room.withTransaction
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient

class TvRepository(
    internal val db: AppDatabase,
    private val settings: SettingsStore,
    internal val http: OkHttpClient,
) {
    internal val _state = MutableStateFlow<RefreshState>(RefreshState.Idle)

    val channels: Flow<List<ChannelEntity>> = db.channels().observeAll()

    private var oldProgramsUpTo = 0L
    private val replaced = HashSet<String>()

    private suspend fun importEpg(
        urls: List<String>,
        channels: List<ChannelEntity>,
        tvgNames: Map<String, String>,
    ): Int {
        // Each channel is matched by its stored epgId, its tvg-name and its display name
        val matcher = EpgMatcher(
            channels.map { EpgMatcher.Candidate(it.id, it.epgId, listOfNotNull(tvgNames[it.id], it.name)) },
        )

        val now = System.currentTimeMillis()
        // 6h of past programmes are kept; older ones are pruned below
        val keepFrom = now - 6 * 3_600_000L
        val guideDays = settings.current().guideDays.coerceIn(1, 14)
        // For example, 7 days gives now + 604,800,000 ms.
        val keepTo = now + guideDays * 24L * 3_600_000
        // Channels already filled by an earlier source (priority: first in the list).
        val filled = HashSet<String>()
        // Rows up to this id predate the import; flush replaces them per guide id
        oldProgramsUpTo = db.openHelper.readableDatabase
            .query("SELECT IFNULL(MAX(rowId), 0) FROM programs")
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        // Cleared once per import rather than per source, so a guide id's old rows are deleted at
        // most once even when several sources carry it.
        replaced.clear()
        var count = 0
        for ((i, url) in urls.withIndex()) {
            val label = if (urls.size > 1) "Loading TV guide ${i + 1} of ${urls.size}…" else "Loading TV guide…"
            _state.value = RefreshState.Running(label, determinate = true)
            try {
                count += importOne(url, matcher, filled, keepFrom, keepTo)
            } catch (e: CancellationException) {
                // Rethrown so cancellation isn't swallowed by the Throwable catch below.
                throw e
            } catch (e: Throwable) {
                // A failing source is skipped; the remaining ones still import
            }
        }
        // Pre-existing programmes that ended before the kept window
        db.openHelper.writableDatabase.execSQL(
            "DELETE FROM programs WHERE rowId <= ? AND stop < ?",
            arrayOf(oldProgramsUpTo, keepFrom),
        )

        // Channels the matcher resolved to a different guide id than the stored one
        val staleEpg = channels.filter {
            // Channels the matcher left unassigned are never rewritten.
            val now = matcher.assigned[it.id] ?: return@filter false
            now != it.epgId
        }
        if (staleEpg.isNotEmpty()) {
            db.withTransaction {
                val sq = db.openHelper.writableDatabase
                for (ch in staleEpg) {
                    sq.execSQL("UPDATE channels SET epgId = ? WHERE id = ?", arrayOf(matcher.assigned[ch.id], ch.id))
                }
            }
        }
        return count
    }

    /**
     * Downloads and stream-parses one XMLTV source, writing its programmes in batches and
     * replacing the pre-existing programmes of each guide id it carries.
     */
    private suspend fun importOne(
        url: String,
        matcher: EpgMatcher,
        filled: MutableSet<String>,
        keepFrom: Long,
        keepTo: Long,
    ): Int {
        var count = 0
        val matched = HashSet<String>()
        val batch = ArrayList<ProgramEntity>(2_000)
        fun flush() {
            if (batch.isEmpty()) return
            db.runInTransaction {
                val sq = db.openHelper.writableDatabase
                // First batch of a guide id in this import: drop its pre-existing rows
                for (id in batch.asSequence().map { it.epgId }.distinct().filter { replaced.add(it) }) {
                    sq.execSQL(
                        "DELETE FROM programs WHERE epgId = ? AND rowId <= ?",
                        arrayOf(id, oldProgramsUpTo),
                    )
                }
                db.programs().insertBlocking(batch)
            }
            count += batch.size
            batch.clear()
        }
        http.download(url) { stream ->
            val pull = Xml.newPullParser()
            pull.setInput(stream.maybeGunzip(), null)
            XmlTvParser(pull).parse(
                onChannel = { id, names -> matcher.onChannel(id, names) },
                onProgram = { epgId, start, stop, title, desc ->
                    val id = epgId.trim().lowercase()
                    // Within the kept window, not filled by an earlier source and wanted by the matcher
                    if (stop > keepFrom && start < keepTo && id !in filled && matcher.wants(id)) {
                        matched.add(id)
                        batch.add(
                        ProgramEntity(
                            epgId = id, start = start, stop = stop, title = title, description = desc,
                        ),
                        )
                        // Flushing at 2,000 bounds memory; the list's initial capacity matches
                        // this threshold.
                        if (batch.size >= 2_000) flush()
                    }
                },
            )
            // Writes the final partial batch.
            flush()
        }
        // filled must already hold this source's ids when releaseEmpty receives it.
        matcher.finish()
        // Added only after the whole source is parsed, so one source can deliver all programmes of
        // an id, while later sources skip it.
        filled.addAll(matched)
        matcher.releaseEmpty(filled)
        return count
    }

    private class Lineup {
        private val channels = ArrayList<ChannelEntity>()
        private val used = HashSet<Int>()
        private val seen = HashSet<String>()
        private var next = 1
        /** tvg-name per channel URL, kept only where it differs from the name. */
        val tvgNames = HashMap<String, String>()
        val size get() = channels.size

        private fun number(wanted: Int?): Int {
            // The wanted number is kept if still free; otherwise the lowest free number from next
            // upward is taken. next only grows, so numbers freed below it are skipped until
            // rollback.
            val n = if (wanted != null && used.add(wanted)) wanted
            else {
                while (next in used) next++
                used.add(next)
                next
            }
            return n
        }

        fun add(playlistId: String, p: ParsedChannel) {
            // Duplicate URLs are dropped, so the first occurrence wins.
            if (!seen.add(p.url)) return
            channels += ChannelEntity(
                id = p.url, number = number(p.number), name = p.name, groupTitle = p.group,
                logoUrl = p.logo, streamUrl = p.url, epgId = p.epgId?.lowercase(),
                catchupDays = p.catchupDays, headers = StreamSpecs.encodeHeaders(p.headers),
                drmType = p.drmType, drmKey = p.drmKey, manifestType = p.manifestType,
                catchupMode = p.catchupType, catchupSourceTemplate = p.catchupSource,
                playlistId = playlistId,
            )
            val tvg = p.tvgName?.takeIf { it != p.name }
            if (tvg != null) tvgNames[p.url] = tvg
        }

        /** Drops the channels added after the first [toSize]. */
        fun rollback(toSize: Int) {
            while (channels.size > toSize) {
                val removed = channels.removeAt(channels.size - 1)
                seen.remove(removed.id)
                used.remove(removed.number)
                tvgNames.remove(removed.id)
            }
            // Reset so the numbers just freed can be handed out again.
            next = 1
        }

        /**
         * Appends the [kept] channels whose URL isn't in the lineup yet, each given a free
         * number (its own where possible), and returns the lineup.
         */
        fun finish(kept: List<ChannelEntity>): List<ChannelEntity> {
            for (k in kept) {
                // Kept channels whose URL is already in the lineup are skipped; the others keep
                // their number unless it is already taken.
                if (seen.add(k.id)) channels += k.copy(number = number(k.number))
            }
            return channels
        }
    }

    companion object {
        fun normalizeName(name: String): String = EpgMatcher.normalizeName(name)
    }
}
