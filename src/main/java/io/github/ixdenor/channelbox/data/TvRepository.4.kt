package io.github.ixdenor.channelbox.data

import android.database.sqlite.SQLiteFullException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

class TvRepository(
    private val db: AppDatabase,
    private val settings: SettingsStore,
    private val http: OkHttpClient,
) {
    private val _state = MutableStateFlow<RefreshState>(RefreshState.Idle)
    val state: StateFlow<RefreshState> = _state.asStateFlow()

    // Which playlists last failed to load, and why.
    private val _playlistErrors = MutableStateFlow<Map<String, String>>(emptyMap())

    companion object {
        /**
         * Collapses a channel name to the form used for matching; see [EpgMatcher.normalizeName] for the rules.
         */
        fun normalizeName(name: String): String = EpgMatcher.normalizeName(name)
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
                                    if (apiLogin == null && foundLogin == null) foundLogin = XtreamClient.Login.fromM3uUrl(ch.url)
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
}
