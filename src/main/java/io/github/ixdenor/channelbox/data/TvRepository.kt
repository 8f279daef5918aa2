package io.github.ixdenor.channelbox.data

import android.database.sqlite.SQLiteFullException
import android.util.Xml
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Each playlist carries its own failure message, keyed by playlist id.
 */
class TvRepository(
    internal val db: AppDatabase,
    private val settings: SettingsStore,
    internal val http: OkHttpClient,
) {
    private var oldProgramsUpTo: Long = 0L
    // Serialises refresh operations so they can never overlap.
    private val mutex = Mutex()
    // User-facing status of the in-flight refresh.
    internal val _state = MutableStateFlow<RefreshState>(RefreshState.Idle)
    val state: StateFlow<RefreshState> = _state.asStateFlow()

    // Which playlists last failed to load, and why.
    private val _playlistErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val playlistErrors: StateFlow<Map<String, String>> = _playlistErrors.asStateFlow()

    val channels: Flow<List<ChannelEntity>> = db.channels().observeAll()
    fun programs(from: Long, to: Long): Flow<List<ProgramEntity>> = db.programs().observeWindow(from, to)
    val favorites: Flow<Set<String>> = db.channels().observeFavorites().map { it.toSet() }
    val overrides: Flow<List<OverrideEntity>> = db.overrides().observeAll()

    /**
     * Searches programmes in the whole database starting at [from].
     */
    suspend fun searchPrograms(query: String, from: Long): List<ProgramEntity> = db.programs().search(query, from)

    /** All channels in one shot. */
    suspend fun allChannels(): List<ChannelEntity> = db.channels().getAll()

    /**
     * Commit a TV-side edit, then purge override rows that have nothing left to override.
     */
    suspend fun putOverrides(items: List<OverrideEntity>) {
        // Empty overrides are deleted by id instead of stored, so no row is kept that overrides
        // nothing.
        val (empties, writes) = items.partition { it.isEmpty }
        // Skip the write call when every item was empty.
        if (writes.isNotEmpty()) db.overrides().put(writes)
        empties.forEach { db.overrides().delete(it.id) }
    }

    /** Clear edits and drop now-empty rows. */
    suspend fun resetEdits() {
        // Edits must be cleared before the purge. In the other order, rows emptied by this reset
        // would survive.
        db.overrides().resetEdits()
        db.overrides().deleteEmpty()
    }

    // ---- VOD ----
    val vod get() = db.vod()
    private val _vodVersion = MutableStateFlow(0)
    /** Bumped whenever VOD library data OR watch progress changes; progress-derived lists observe it. */
    val vodVersion: StateFlow<Int> = _vodVersion.asStateFlow()
    private val replaced = HashSet<String>()
    fun vodChanged() { _vodVersion.update { it + 1 } }

    suspend fun saveProgress(p: VodProgressEntity) { vod.saveProgress(p); vodChanged() }
    suspend fun clearProgress(id: String) { vod.clearProgress(id); vodChanged() }

    /** Episodes for a series, by seriesKey. */
    suspend fun episodes(show: VodEntity): List<VodEntity> {
        // Shows without a seriesKey have no episodes.
        val key = show.seriesKey ?: return emptyList()
        // Series with an xseries: id aren't in the VOD library, so their episodes are fetched
        // from the playlist's Xtream server instead.
        if (!show.id.startsWith("xseries:")) return vod.episodes(key)
        // A playlist no longer present in settings yields no episodes.
        val pl = settings.current().playlists.firstOrNull { it.id == show.playlistId } ?: return emptyList()
        return XtreamClient(http).episodes(XtreamClient.Login(pl.xtServer, pl.xtUser, pl.xtPass), pl.id, key)
    }

    suspend fun setFavorite(channelId: String, favorite: Boolean) {
        if (favorite) db.channels().addFavorite(FavoriteEntity(channelId))
        else db.channels().removeFavorite(channelId)
    }

    /**
     * Runs on the IO dispatcher and under the mutex, so it never overlaps other work holding that
     * lock.
     */
    suspend fun forgetPlaylist(playlistId: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // One transaction, so the playlist's rows disappear together or not at all.
            db.withTransaction { clearPlaylistRows(playlistId) }
            // Removing an absent key leaves the map unchanged.
            _playlistErrors.value = _playlistErrors.value - playlistId
            // Bumped so lists derived from VOD data reload after the removal.
            vodChanged()
            compact(forceVacuum = true)
        }
    }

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
            db.withTransaction { clearSavedTables() }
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
            if (freeBytes < COMPACT_MIN_BYTES && (!forceVacuum || freeBytes <= 0L)) return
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

    /**
     * Refreshes the live-TV list on the IO dispatcher while holding the lock. Returns whether it
     * succeeded.
     */
    suspend fun refresh(onChannels: suspend () -> Unit): Boolean = withContext(Dispatchers.IO) {
        // Mutex is not reentrant: calling refresh again from inside this lock suspends forever.
        mutex.withLock {
            try {
                // An exception here reaches the caller after vodChanged runs.
                refreshLocked(onChannels)
            } finally {
                // Signal a VOD change whether or not the refresh succeeded.
                vodChanged()
            }
        }
    }


    /**
     * Returns true only when a channel list was written. It returns false when no playlist is
     * enabled or the whole refresh failed. Cancellation is rethrown; every other error ends in a
     * Failed state.
     */
    private suspend fun refreshLocked(onChannels: suspend () -> Unit): Boolean {
        try {
            val playlists = settings.current().playlists.filter { it.enabled }
            // With no playlist enabled there is nothing to show: clear everything and go idle.
            if (playlists.isEmpty()) {
                db.channels().clear()
                db.programs().clear()
                // With an empty keep-list, every playlist's movies & shows are deleted.
                db.vod().deleteOtherPlaylists(emptyList())
                _state.value = RefreshState.Idle
                compact()
                return false
            }
            // Drop rows belonging to playlists that are gone or disabled.
            val ids = playlists.map { it.id }
            db.channels().deleteOtherPlaylists(ids)
            db.vod().deleteOtherPlaylists(ids)
            // Built up as each playlist loads, then normalised once at the end via [finish].
            val lineup = Lineup()
            val kept = ArrayList<ChannelEntity>() // last good channels of playlists that failed this time
            val epgUrls = ArrayList<String>()
            val failures = ArrayList<String>()
            val playlistErrors = HashMap<String, String>() // playlist.id -> reason, for per-playlist status
            playlists.forEachIndexed { index, playlist ->
                val label = if (playlists.size > 1) "${playlist.displayName} (${index + 1} of ${playlists.size})" else "channels"
                _state.value = RefreshState.Running("Loading $label…")
                // Lineup size before this playlist, so rollback(mark) undoes only this playlist's
                // additions.
                val mark = lineup.size
                try {
                    val writer = VodWriter(db, playlist.id)
                    var channelCount = 0
                    var skippedVod = 0
                    val playlistEpg: List<String>
                    if (playlist.type == SourceType.XTREAM) {
                        val login = XtreamClient.Login(playlist.xtServer, playlist.xtUser, playlist.xtPass)
                        val parsed = XtreamClient(http).load(login)
                        for (ch in parsed.channels) lineup.add(playlist.id, ch)
                        channelCount = parsed.channels.size
                        playlistEpg = parsed.epgUrls
                        if (playlist.includeVod) {
                            _state.value = RefreshState.Running("Loading movies & shows from ${playlist.displayName}…")
                            XtreamClient(http).loadVod(login, playlist.id, writer) { n ->
                                _state.value = RefreshState.Running("Loading movies & shows from ${playlist.displayName}… $n")
                            }
                        }
                    } else {
                        val vodBuilder = VodBuilder(playlist.id)
                        var vodLoaded = false
                        // Loads movies & shows through the Xtream API; on failure the M3U's own entries are used.
                        val vodFromApi: suspend (XtreamClient.Login) -> Unit = { login ->
                            try {
                                _state.value = RefreshState.Running("Loading movies & shows from ${playlist.displayName}…")
                                XtreamClient(http).loadVod(login, playlist.id, writer) { n ->
                                    _state.value = RefreshState.Running("Loading movies & shows from ${playlist.displayName}… $n")
                                }
                                // While this is true, M3U movie entries are ignored during the
                                // parse below.
                                vodLoaded = true
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                vodLoaded = false
                            }
                        }
                        // The API is only tried up front when the playlist URL itself yields a
                        // login.
                        val apiLogin = if (playlist.includeVod) XtreamClient.Login.fromM3uUrl(playlist.m3uUrl) else null
                        if (apiLogin != null) {
                            vodFromApi(apiLogin)
                            // Restores the channel label after the movie progress text.
                            _state.value = RefreshState.Running("Loading $label…")
                        }
                        var foundLogin: XtreamClient.Login? = null
                        var deferredVod = 0
                        val parsedEpg = http.download(playlist.m3uUrl) { input ->
                            M3uParser.parse(maybeGunzip(input).bufferedReader()) { ch ->
                                val kind = VodClassifier.kind(ch.url, ch.name)
                                if (kind == VodClassifier.Kind.LIVE) {
                                    lineup.add(playlist.id, ch)
                                    channelCount++
                                    _state.value = RefreshState.Running("Loading $label… $channelCount")
                                } else if (!playlist.includeVod) {
                                    skippedVod++
                                } else if (!vodLoaded) {
                                    // A login found in the stream URLs lets the API supply the movies instead.
                                    if (apiLogin == null && foundLogin == null) foundLogin = XtreamClient.Login.fromStreamUrl(ch.url)
                                    if (foundLogin != null) deferredVod++
                                    else for (entity in vodBuilder.add(ch, kind)) writer.add(entity)
                                }
                            }
                        }
                        val login = foundLogin
                        if (login != null) {
                            vodFromApi(login)
                            // The API didn't deliver: read the deferred movie entries from the M3U after all.
                            if (!vodLoaded && deferredVod > 0) {
                                _state.value = RefreshState.Running("Loading movies & shows from ${playlist.displayName}…")
                                val builder = VodBuilder(playlist.id)
                                // This is a second download of the same M3U, keeping only the
                                // non-live entries.
                                http.download(playlist.m3uUrl) { input ->
                                    M3uParser.parse(maybeGunzip(input).bufferedReader()) { ch ->
                                        val kind = VodClassifier.kind(ch.url, ch.name)
                                        if (kind != VodClassifier.Kind.LIVE) {
                                            for (entity in builder.add(ch, kind)) writer.add(entity)
                                        }
                                    }
                                }
                            }
                        }
                        playlistEpg = parsedEpg
                    }
                    // Finish first so writer.count includes every movie row before the empty
                    // check.
                    writer.finish()
                    // A playlist with neither channels nor movies counts as a failure, so its last
                    // good channels are kept.
                    if (channelCount == 0 && writer.count == 0) {
                        throw IOException(
                            if (skippedVod > 0 && !playlist.includeVod) "only movies & shows – turn on \"Include movies & shows\""
                            else "no channels in the playlist"
                        )
                    }
                    // Only a successful load contributes the playlist's own guide URLs. A failed
                    // one adds just the configured epgUrl.
                    epgUrls += splitUrls(playlist.epgUrl) + playlistEpg
                } catch (e: CancellationException) {
                    throw e // a cancelled refresh must stop the loop, not count as a per-playlist failure
                } catch (e: Throwable) {
                    // One playlist failing mustn't abort the rest. Undo what it staged in the lineup.
                    lineup.rollback(mark)
                    // Throwable, not Exception: a single huge playlist can OOM, which is an Error and would otherwise
                    // slip past this catch.
                    val reason = when (e) {
                        is OutOfMemoryError -> "too big for this device's memory"
                        // A full disk: drop this playlist's movies & shows to free the space they took.
                        is SQLiteFullException -> {
                            // Deleting may itself fail on a full disk; the reason must still be
                            // recorded.
                            runCatching { db.vod().deleteForPlaylist(playlist.id) }
                            "not enough storage on this device – turn off \"Include movies & shows\" for this playlist"
                        }
                        else -> e.message ?: e.javaClass.simpleName
                    }
                    failures += "${playlist.displayName}: $reason"
                    playlistErrors[playlist.id] = reason
                    // Fall back to the channels this playlist had from its last good load.
                    kept += db.channels().forPlaylist(playlist.id).map { it.copy(playlistId = playlist.id) }
                    epgUrls += splitUrls(playlist.epgUrl)
                }
            }
            _playlistErrors.value = playlistErrors
            // This fails only when every playlist failed and nothing from last time remains. The
            // stored channels are then left untouched.
            if (failures.size == playlists.size && kept.isEmpty()) throw IOException(failures.joinToString("\n"))
            val channels = lineup.finish(kept)
            // Channels are replaced once, after all playlists. A failure earlier leaves the
            // previous list in place.
            db.channels().replaceAll(channels)
            db.vod().deleteOtherPlaylists(playlists.map { it.id })
            // Recorded as soon as channels are stored, so a failing or cancelled guide import
            // still leaves a timestamp.
            settings.setLastRefresh(System.currentTimeMillis())
            vodChanged()
            // A failing callback must not stop the guide import.
            runCatching { onChannels() }
            // A guide URL shared by several playlists is imported once.
            val urls = epgUrls.distinct()
            // With no guide URLs, the import is skipped and the count is 0.
            val epgCount = if (urls.isEmpty()) 0 else importEpg(urls, channels, lineup.tvgNames)
            settings.setLastRefresh(System.currentTimeMillis())
            compact()
            // Surface partial failure (some playlists loaded, some didn't) rather than silently claiming overall success.
            _state.value =
                if (failures.isEmpty())
                    RefreshState.Done(channels.size, epgCount)
                else RefreshState.Failed("Couldn't load " + failures.joinToString("; ") +
                    if (kept.isNotEmpty()) " – showing its channels from last time" else "")
            // True even after partial failure, since some channels were stored.
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            _state.value = RefreshState.Failed(
                if (e is OutOfMemoryError) "Ran out of memory – try fewer days of TV guide"
                else e.message ?: e.javaClass.simpleName
            )
            return false
        }
    }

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
        val keepFrom = now - 6 * HOUR
        val guideDays = settings.current().guideDays.coerceIn(1, 14)
        // For example, 7 days gives now + 604,800,000 ms.
        val keepTo = now + guideDays * 24L * HOUR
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
            _state.value = RefreshState.Running(label, background = true)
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
            val assigned = matcher.assigned[it.id] ?: return@filter false
            assigned != it.epgId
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
        val batch = ArrayList<ProgramEntity>(BATCH)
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
            pull.setInput(maybeGunzip(stream), null)
            XmlTvParser(pull).parse(
                onChannel = { id, names -> matcher.onChannel(id, names) },
                onProgramme = { epgId, start, stop, title, desc ->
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
                        if (batch.size >= BATCH) flush()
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
            return if (wanted != null && used.add(wanted)) wanted
            else {
                while (next in used) next++
                used.add(next)
                next
            }
        }

        fun add(playlistId: String, p: ParsedChannel) {
            // Duplicate URLs are dropped, so the first occurrence wins.
            if (!seen.add(p.url)) return
            channels += ChannelEntity(
                id = p.url, number = number(p.number), name = p.name, groupTitle = p.group,
                logoUrl = p.logo, streamUrl = p.url, epgId = p.epgId?.lowercase(),
                catchupDays = p.catchupDays, headers = StreamSpecs.encodeHeaders(p.headers),
                drmType = p.drmType, drmKey = p.drmKey, mimeHint = p.manifestType,
                catchupType = p.catchupType, catchupSource = p.catchupSource,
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
        private const val BATCH = 2000
        /**
         * 64 × 1024 × 1024 = 67,108,864 bytes.
         */
        private const val COMPACT_MIN_BYTES = 64L * 1024 * 1024
        /**
         * One hour in milliseconds: 60 × 60 × 1000.
         */
        const val HOUR = 3_600_000L

        /**
         * Collapses a channel name to the form used for matching; see [EpgMatcher.normalizeName] for the rules.
         */
        fun normalizeName(name: String): String = EpgMatcher.normalizeName(name)
    }
}
