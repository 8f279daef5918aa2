package io.github.ixdenor.channelbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.StreamSpec
import io.github.ixdenor.channelbox.data.StreamSpecs
import io.github.ixdenor.channelbox.data.TvRepository
import io.github.ixdenor.channelbox.data.VodEntity
import io.github.ixdenor.channelbox.data.VodProgressEntity
import io.github.ixdenor.channelbox.player.Timeshift
import io.github.ixdenor.channelbox.player.TvPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TvViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = TvRepository(app)
    private val player = TvPlayer(app)
    private val timeshift = Timeshift(app)

    /**
     * Eager sharing keeps the value filled, since searchGuide reads it without collecting.
     */
    private val allChannels: StateFlow<List<ChannelEntity>> = repo.channels
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _current = MutableStateFlow<ChannelEntity?>(null)

    fun vodContinueCount(kind: String): Flow<Int> = library { repo.vod.continueCount(kind) }

    fun vodItems(kind: String, category: String?, query: String): Flow<List<VodEntity>> =
        libraryRaw(kind, category, query).map { items ->
            // A search runs over the whole kind; narrow it to the open category, if any
            if (query.isBlank() || category == null) items else items.filter { it.categoryId == category }
        }

    private fun libraryRaw(kind: String, category: String?, query: String): Flow<List<VodEntity>> =
        library {
            when {
                query.isNotBlank() -> repo.vod.search(query, kind)
                kind == VodEntity.KIND_SERIES -> repo.vod.series(category)
                kind == VodEntity.KIND_MOVIE -> repo.vod.movies(category)
                kind == VodEntity.KIND_CONTINUE -> repo.vod.continueWatching(60_000)
                else -> repo.vod.recent()
            }
        }

    val vodProgress: StateFlow<Map<String, VodProgressEntity>> = repo.vod.allProgress
        .map { list -> list.associateBy { it.itemId } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    suspend fun episodes(show: VodEntity): List<VodEntity> = try {
        repo.episodes(show)
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled caller isn't turned into a toast and an empty
        // list.
        if (e is CancellationException) throw e
        showToast("Couldn't load the episodes: " + (e.message ?: e.javaClass.simpleName))
        emptyList()
    }

    /** The position a title should resume at: only past the first minute, and not near the end. */
    suspend fun vodResumeAt(item: VodEntity): Long? {
        val p = repo.vod.progress(item.id) ?: return null
        // Watched means at least 95% of a known duration, e.g. 3,420,000 ms of a 3,600,000 ms
        // title; a 0 duration never counts as watched.
        val watched = p.duration > 0 && p.position >= p.duration * 0.95
        return p.position.takeIf { it > 60_000 && !watched }
    }

    /** Start an on-demand title at [startAt]; [showId] ties an episode to its show. */
    fun playVod(item: VodEntity, startAt: Long, showId: String? = null) {
        // Playing a title ends any live timeshift and its recording first.
        endShift()
        val url = item.url ?: return
        // Set only once a URL exists, so saveVodProgress has nothing to save for a title without
        // one.
        playingVod = item to showId
        player.playOnDemand(
            StreamSpec(url, StreamSpecs.decodeHeaders(item.headers), null, null),
            startAt,
        )
    }

    private var playingVod: Pair<VodEntity, String?>? = null

    /** Persist the current on-demand position and duration (0 when the duration is unknown). */
    fun saveVodProgress() {
        val (item, showId) = playingVod ?: return
        val exo = player.exo
        val position = exo.currentPosition
        // An unset or non-positive duration is stored as 0.
        val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
        viewModelScope.launch {
            repo.vod.saveProgress(item.id, item.kind, item.name, item.url,
                StreamSpecs.encodeHeaders(item.headers).ifBlank { null },
                position, duration, showId, item.categoryId, item.added, item.year)
        }
    }

    /** Called when playback is torn down: one last save. */
    fun stopVod() {
        saveVodProgress()
        // Cleared after the save so later saves do nothing until the next title plays.
        playingVod = null
    }

    fun resumeLive() {
        endShift()
        libraryOpen = false
        _current.value?.let { player.play(StreamSpecs.from(it)) }
    }

    /** True while the library is open over the video; live playback is stopped meanwhile. */
    var libraryOpen = false
        private set

    fun enterLibrary() {
        endShift()
        libraryOpen = true
        // Only live playback is stopped; on-demand playback keeps going.
        if (player.isLive) player.stop()
    }

    /** Back in live TV: replay the current channel if the library was open. */
    fun leaveLibrary() {
        if (libraryOpen) resumeLive()
    }

    // ---- guide search: find a program by name ----

    /** Programmes matching the query from six hours back on, on every channel with guide
     *  data; at most 200 hits. */
    suspend fun searchGuide(query: String): List<GuideHit> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val byEpgId = allChannels.value
            .filter { it.epgId != null }
            .groupBy { it.epgId!! }
        val now = System.currentTimeMillis()
        // 6 h back is 21,600,000 ms before now.
        return repo.searchPrograms(q, now - 6 * 3600 * 1000L)
            .flatMap { prog -> (byEpgId[prog.epgId] ?: emptyList()).map { GuideHit(it, prog) } }
            .take(200)
    }

    // ---- timeshift: pause and go back ----

    private val _shift = MutableStateFlow<LiveShift?>(null)

    val shift: StateFlow<LiveShift?> = _shift

    /** Play/pause on live TV: the first press pauses and starts buffering, the next one
     *  plays on from the buffer (or goes back to live when the channel can't be buffered). */
    fun playPauseLive() {
        val ch = _current.value ?: return
        val s = _shift.value
        if (s == null) {
            player.hold()
            val spec = StreamSpecs.from(ch)
            val buffered = timeshift.canBuffer(spec)
            // Without buffering the stream is still held, and the next press goes back to live.
            if (buffered) timeshift.start(spec, viewModelScope)
            _shift.value = LiveShift(
                paused = true, buffered = buffered, startedAt = System.currentTimeMillis(), onBuffer = false,
            )
            watchShift()
        } else if (!s.paused) {
            player.exo.pause()
            _shift.value = s.copy(paused = true)
        } else if (!s.buffered) {
            showToast("This channel can't be paused – back to live")
            goLive()
        } else if (s.onBuffer) {
            // Already playing from the buffer: just resume.
            player.exo.play()
            _shift.value = s.copy(paused = false)
        } else {
            // Wait (up to 8 s) until enough is buffered, then play the recording.
            _shift.value = s.copy(paused = false)
            viewModelScope.launch {
                var waited = 0
                // Polls every 250 ms for at most 8 s (32 polls), and stops early once the recorder
                // is no longer writing.
                while (!timeshift.hasEnough() && timeshift.writing && waited < 8_000) {
                    delay(250); waited += 250
                }
                val now = _shift.value
                // The wait can outlast this shift: if it was ended, or a new one started
                // meanwhile, startedAt no longer matches and nothing is played.
                if (now == null || now.startedAt != s.startedAt) return@launch
                val src = timeshift.file
                if (src != null && src.exists() && src.length() > 0) {
                    // Segmented recordings play as a playlist, otherwise the growing file.
                    if (timeshift.isPlaylist) player.playTimeshiftPlaylist(src)
                    else player.playTimeshift(src) { timeshift.writing }
                    _shift.value = s.copy(onBuffer = true, paused = false)
                } else {
                    // Nothing usable was recorded: say why and go back to live.
                    val why = timeshift.lastError
                    showToast(
                        if (why != null) "Couldn't buffer this channel (" + why + ") – back to live"
                        else "Nothing was buffered – back to live",
                    )
                    goLive()
                }
            }
        }
        showBanner()
    }

    fun goLive() {
        endShift()
        _current.value?.let { player.play(StreamSpecs.from(it)) }
        showBanner()
    }

    /** How far playback is behind live, in milliseconds. */
    fun behindLiveMs(): Long {
        val s = _shift.value ?: return 0
        val wall = System.currentTimeMillis() - s.startedAt
        // Off the buffer the gap is the whole wall time since the pause; on it, e.g. 90 s after
        // the pause at a 30 s position, playback is 60 s behind.
        return if (s.onBuffer) (wall - player.exo.currentPosition).coerceAtLeast(0) else wall
    }

    private fun endShift() {
        // Stops the recorder even when no shift state is set but recording is still active.
        if (_shift.value != null || timeshift.active) {
            timeshift.stop()
            _shift.value = null
        }
    }

    /** Checks the shift once a second and goes back to live when the buffer has played out. */
    private fun watchShift(): Job = viewModelScope.launch {
        while (_shift.value != null) {
            delay(1_000)
            val s = _shift.value ?: return@launch
            // Only playback from the buffer that has reached its end returns to live; a pause
            // never does.
            if (s.onBuffer && !s.paused && player.exo.playbackState == Player.STATE_ENDED) {
                goLive()
                return@launch
            }
        }
    }

    // ---- channel access: a locked channel asks for the PIN first ----
    fun withChannelAccess(channel: ChannelEntity?, action: () -> Unit) {
        // A null channel, an unlocked channel, or an already entered PIN runs the action at once.
        if (channel != null && isLocked(channel) && !getUnlocked()) {
            requirePin("Enter your PIN to watch ${channel.name}", forChannel = true, action)
        } else action()
    }

}
