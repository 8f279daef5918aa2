package io.github.ixdenor.channelbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixdenor.channelbox.AppContainer
import io.github.ixdenor.channelbox.data.AppSettings
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.data.RecordingEntity
import io.github.ixdenor.channelbox.data.StreamSpecs
import io.github.ixdenor.channelbox.data.TvRepository
import io.github.ixdenor.channelbox.player.TvPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TvViewModel(application: Application) : AndroidViewModel(application) {
    private var libraryOpen = false
    private var previous: ChannelEntity? = null
    private var reloadJob: Job? = null
    internal val container: AppContainer
    internal val repo: TvRepository
    private val player: TvPlayer
    val settings: StateFlow<AppSettings>
    private val allChannels: StateFlow<List<ChannelEntity>>
    private val favorites: StateFlow<Set<String>>
    internal val _filter: MutableStateFlow<ChannelFilter>
    private val filters: StateFlow<List<ChannelFilter>>
    private val visibleChannels: StateFlow<List<ChannelEntity>>
    private val _guideStart: MutableStateFlow<Long>

    private val _current = MutableStateFlow<ChannelEntity?>(null)
    private val current: StateFlow<ChannelEntity?> = _current.asStateFlow()
    private val _bannerToken = MutableStateFlow(0)
    private val _shift = MutableStateFlow<LiveShift?>(null)

    suspend fun channelOf(recording: RecordingEntity): ChannelEntity? =
        repo.allChannels().firstOrNull { it.id == recording.channelId }

    fun tune(channel: ChannelEntity) {
        if (isLocked(channel) && !unlocked) {
            // After the PIN is accepted, tune runs again with the same channel.
            requirePin("Enter your PIN to watch ${channel.name}", true) { tune(channel) }
            return
        }
        // Ending a time shift on the same channel must restart the live stream, because the id
        // check below would otherwise skip playback.
        if (_shift.value != null) {
            endShift()
            if (_current.value?.id == channel.id) {
                player.play(StreamSpecs.from(channel))
                showBanner()
                return
            }
        }
        if (_current.value?.id != channel.id) {
            // Recorded only when the channel actually changes, so previousChannel can switch back.
            previous = _current.value
            _current.value = channel
            player.play(StreamSpecs.from(channel))
            viewModelScope.launch { container.settings.setLastChannel(channel.id) }
        } else if (!player.isLive) {
            player.play(StreamSpecs.from(channel))
        }
        showBanner()
    }

    fun showBanner() {
        _bannerToken.value = _bannerToken.value + 1
    }

    /**
     * Steps through the visible channels (or all channels when the current one is filtered out),
     * skipping locked channels while the app is locked.
     */
    fun zap(delta: Int) {
        var list = visibleChannels.value
        if (list.none { it.id == _current.value?.id }) list = allChannels.value
        if (list.isEmpty()) return
        val index = list.indexOfFirst { it.id == _current.value?.id }
        // mod keeps the index non-negative, e.g. index 0 with delta -1 in a list of 5 gives 4. A
        // current channel missing from the list starts at 0.
        var next = if (index < 0) 0 else (index + delta).mod(list.size)
        if (!unlocked) {
            var tries = 0
            // The tries bound ends the loop when every channel is locked; the locked channel it
            // lands on is passed to tune, which asks for the PIN.
            while (isLocked(list[next]) && tries++ < list.size) {
                next = (next + delta).mod(list.size)
            }
        }
        tune(list[next])
    }

    fun tuneNumber(number: Int): Boolean {
        val channel = allChannels.value.firstOrNull { it.number == number } ?: return false
        tune(channel)
        return true
    }

    fun previousChannel() {
        val previous = previous ?: return
        // The id is looked up again so a channel that has since been removed is not tuned.
        allChannels.value.firstOrNull { it.id == previous.id }?.let { tune(it) }
    }

    /** Tunes the last watched channel (or the first available one) when nothing is playing yet. */
    suspend fun ensurePlaying() {
        if (_current.value != null) return
        val channels = repo.allChannels()
        if (channels.isEmpty()) return
        val lastChannelId = container.settings.current().lastChannelId
        var candidates = channels
        if (!unlocked) {
            // If every channel is locked, all of them stay candidates and tune asks for the PIN.
            candidates = channels.filter { !isLocked(it) }.ifEmpty { channels }
        }
        tune(candidates.firstOrNull { it.id == lastChannelId } ?: candidates.first())
    }

    fun onForeground() {
        val shift = _shift.value
        if (shift != null && !shift.onBuffer) return
        // With the library open, a live stream is not resumed.
        if (!libraryOpen || !player.isLive) player.resume()
    }

    fun onBackground() {
        player.stop()
    }

    override fun onCleared() {
        player.release()
    }

    fun setFilter(filter: ChannelFilter) {
        _filter.value = filter
    }

    fun cycleFilter(delta: Int) {
        val list = filters.value
        // A filter not in the list starts from index 0.
        val index = list.indexOf(_filter.value).coerceAtLeast(0)
        _filter.value = list[(index + delta).mod(list.size)]
    }

    fun toggleFavorite(channel: ChannelEntity) {
        val fav = channel.id !in favorites.value
        viewModelScope.launch { repo.setFavorite(channel.id, fav) }
    }

    fun setGuideStart(time: Long) {
        _guideStart.value = roundDown(time)
    }

    /** Cancels any pending reload, then applies [change] and reloads the channels. */
    private fun reload(change: suspend () -> Unit) {
        // Only the latest reload runs; an earlier one is cancelled before it reloads.
        reloadJob?.cancel()
        reloadJob = viewModelScope.launch {
            change()
            repo.reload()
        }
    }

    val playlistErrors: StateFlow<Map<String, String>>
        get() = repo.playlistErrors

    fun refreshNow() {
        reload {}
    }

    fun savePlaylist(p: Playlist) {
        reload { container.settings.savePlaylist(p) }
    }

    fun removePlaylist(id: String) {
        reload {
            // NonCancellable lets the removal finish even when a later reload cancels this job
            // before repo.reload runs.
            withContext(NonCancellable) { container.settings.removePlaylist(id) }
        }
    }

    fun clearSavedData() {
        reload {
            withContext(NonCancellable) { repo.clearSavedData() }
        }
    }
}
