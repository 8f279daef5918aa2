package io.github.ixdenor.channelbox.data

import androidx.room.withTransaction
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
    private val db: AppDatabase,
    private val settings: SettingsStore,
    private val http: OkHttpClient,
) {
    private var oldProgramsUpTo: Long = 0L
    private val mutex = Mutex()
    private val _state = MutableStateFlow<RefreshState>(RefreshState.Idle)
    val state: StateFlow<RefreshState> = _state.asStateFlow()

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
        val (empties, writes) = items.partition { it.isEmpty() }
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
            compact(force = true)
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

        fun normalizeName(name: String): String = EpgMatcher.normalizeName(name)
    }
}
