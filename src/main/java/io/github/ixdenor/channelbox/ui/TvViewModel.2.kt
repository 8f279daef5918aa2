package io.github.ixdenor.channelbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixdenor.channelbox.AppContainer
import io.github.ixdenor.channelbox.data.AppSettings
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.OverrideEntity
import io.github.ixdenor.channelbox.data.ProgramEntity
import io.github.ixdenor.channelbox.data.Recorder
import io.github.ixdenor.channelbox.data.RecordingEntity
import io.github.ixdenor.channelbox.data.RefreshState
import io.github.ixdenor.channelbox.data.TvRepository
import io.github.ixdenor.channelbox.data.Updater
import io.github.ixdenor.channelbox.data.VodEntity
import io.github.ixdenor.channelbox.data.VodProgressEntity
import io.github.ixdenor.channelbox.player.Timeshift
import io.github.ixdenor.channelbox.player.TvPlayer
import io.github.ixdenor.channelbox.system.VpnManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Root view model: owns playback, channel data and the app-wide settings.
 */
class TvViewModel(application: Application) : AndroidViewModel(application) {

    private var libraryOpen = false
    private var pendingInstall = false

    /** The VOD title playing right now, with the stream it was started from. */
    private var playingVod: Pair<VodEntity, String>? = null

    /** The channel watched before the current one. */
    private var previous: ChannelEntity? = null

    private var reloadJob: Job? = null
    private var toastId = 0

    /** Time until which the parental PIN stays unlocked. */
    private var unlockedUntil = 0L

    /**
     * The application class must implement AppContainer. Otherwise this cast throws and the view
     * model cannot be built.
     */
    private val c: AppContainer = (application as AppContainer)
    private val repo: TvRepository = c.repository

    @Suppress("PropertyName")
    private val softwareAudio = false

    private val player = TvPlayer(application, softwareAudio)

    val inPip = MutableStateFlow(false)

    val settings: StateFlow<AppSettings> = c.settings
    val refreshState: StateFlow<RefreshState> = c.refresher.state

    val overrides: StateFlow<Map<String, OverrideEntity>> =
        repo.overrides.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            emptyMap()
        )

    /** Original group names, keyed by id. */
    @Volatile
    private var groupOriginals: Map<String, String> = emptyMap()

    /**
     * Eagerly starts collecting at construction and stops only when viewModelScope is cleared.
     * Readers see an empty list until the repository first emits.
     */
    val allChannels: StateFlow<List<ChannelEntity>> =
        repo.channels.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            emptyList()
        )

    /**
     * Recomputed whenever channels or overrides emit, and kept in allChannels order. A channel
     * with no override entry is never hidden.
     */
    val hiddenItems: StateFlow<List<HiddenItem>> =
        combine(allChannels, overrides) { channels, overrideMap ->
            buildList {
                channels
                    .filter { overrideMap[it.id]?.hidden == true }
                    .forEach {
                        add(
                            HiddenItem(
                                kind = HiddenKind.CHANNEL,
                                name = it.name,
                                count = null,
                                channel = it
                            )
                        )
                    }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())


    /** Channels behind the parental PIN. */
    val lockedItems: StateFlow<List<HiddenItem>> =
        combine(allChannels, overrides) { channels, map ->
            buildList {
                // A channel with no override entry is never locked. Ids that only exist in
                // overrides never appear here, because the list is driven by allChannels.
                channels
                    .filter { map[it.id]?.locked == true }
                    .forEach {
                        add(
                            HiddenItem(
                                HiddenKind.CHANNEL,
                                it.name,
                                null,
                                channel = it
                            )
                        )
                    }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** What's waiting behind the keypad. Null = nothing to confirm. */
    private val _pinRequest = MutableStateFlow<PinRequest?>(null)
    /**
     * A read-only view; only this class can set or clear the request.
     */
    val pinRequest = _pinRequest.asStateFlow()

    /** Ids of the channels whose override is locked. */
    val lockedChannelIds: StateFlow<Set<String>> =
        repo.overrides
            .map { all -> all.filterValues { it.locked }.keys }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Ids of the channels marked as favorite. */
    val favorites: StateFlow<Set<String>> =
        combine(
            allChannels,
            overrides
        ) { channels, favs ->
            channels.filter { favs[it.id]?.favorite == true }.map { it.id }.toSet()
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * The guide opens on ALL.
     */
    private val _filter = MutableStateFlow(ChannelFilter.ALL)
    val filter = _filter.asStateFlow()

    /** Sections shown in the home screen, in the viewer's chosen order. */
    val menuSections: StateFlow<List<MenuSection>> =
        c.settings
            .map { parseMenuOrder(it.menuOrder) }
            .distinctUntilChanged()
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                defaultMenuOrder()
            )


    /** The tabs the guide's top bar shows, in the viewer's menu order. */
    val filters: StateFlow<List<ChannelFilter>> =
        c.settings
            .map {
                // Parsed the same way as [menuSections]. distinctUntilChanged below runs after the
                // tab mapping, so settings changes that leave the tabs alone emit nothing.
                parseMenuOrder(
                    it.menuOrder
                )
            }
            .map { all -> ChannelFilter.visible(all).map { ChannelFilter.Preset(it) } }
            .distinctUntilChanged()
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                ChannelFilter.visible()
                    .map { ChannelFilter.Preset(it) }
            )

    /** Keys of the groups currently expanded. */
    private val _expanded = MutableStateFlow<Set<String>>(emptySet())

    val expanded =
        _expanded.asStateFlow()

    /** Channel counts per filter tab, for the top bar. */
    val filterCounts: StateFlow<Map<ChannelFilter, Int>> =
        combine(
            allChannels,
            favorites,
            filters
        ) { channels, favs, tabs ->
            tabs.associateWith { tab -> channels.count { tab.matches(it, favs) } }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Channel counts per playlist. */
    val playlistCounts: StateFlow<Map<String, Int>> =
        allChannels
            .map { channels -> channels.groupingBy { it.playlistId }.eachCount() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** The channels the active filter lets through, hidden ones left out. */
    val visibleChannels: StateFlow<List<ChannelEntity>> =
        combine(
            allChannels,
            _filter,
            favorites,
            overrides
        ) { channels, active, favs, map ->
            channels.filter { map[it.id]?.hidden != true && active.matches(it, favs) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Wall clock, ticking once a minute. */
    val now: StateFlow<Long> =
        flow {
            // The loop ends only when viewModelScope is cancelled, because delay is cancellable.
            // Ticks come 60 s apart from when collection starts, not on minute boundaries.
            while (true) {
                // The first emit replaces the seed value that stateIn took at construction.
                emit(System.currentTimeMillis())
                delay(60_000L)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, System.currentTimeMillis())

    /** Programs coming up next, keyed by channel id. */
    val upcoming: StateFlow<Map<String, List<ProgramEntity>>> =
        now
            .map { repo.upcoming(it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Set once at construction and never moved by [now]. The guide reloads only when this value
     * changes.
     */
    private val _guideStart = MutableStateFlow(System.currentTimeMillis())
    val guideStart = _guideStart.asStateFlow()

    /** Programs shown in the guide from [guideStart] on, keyed by channel id. */
    val guidePrograms: StateFlow<Map<String, List<ProgramEntity>>> =
        _guideStart
            .map { repo.guide(it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Stays null until a channel is played.
     */
    private val _current = MutableStateFlow<ChannelEntity?>(null)
    val current = _current.asStateFlow()

    /**
     * A counter rather than a flag: StateFlow drops a value equal to the current one, so each bump
     * is a new value that collectors see even when the channel is unchanged.
     */
    private val _bannerToken = MutableStateFlow(0)
    val bannerToken = _bannerToken.asStateFlow()

    private val _toast = MutableStateFlow<Toast?>(null)
    val toast = _toast.asStateFlow()

    private val updater = Updater(application)

    private val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val update = _update.asStateFlow()

    private val _updatePrompt = MutableStateFlow(false)
    val updatePrompt = _updatePrompt.asStateFlow()

    private val recorder: Recorder = c.recorder

    val recordings: StateFlow<List<RecordingEntity>> =
        recorder.recordings.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            emptyList()
        )

    /**
     * Recording keys are collapsed into a set, so duplicate keys count once and membership checks
     * are quick.
     */
    val recordingKeys: StateFlow<Set<String>> =
        recordings
            .map { list -> list.map { it.key }.toSet() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * A channel with several recordings appears once.
     */
    val recordingChannels: StateFlow<Set<String>> =
        recordings
            .map { list -> list.map { it.channelId }.toSet() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val vpnState: StateFlow<VpnManager.State> = c.vpn.state

    /**
     * Reads 0 until the repository emits, so a 0 here can mean either that nothing has loaded yet
     * or that there are no movies.
     */
    val movieCount: StateFlow<Int> =
        repo.movieCount.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val showCount: StateFlow<Int> =
        repo.showCount.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Playback progress of VOD titles, keyed by id. */
    val vodProgress: StateFlow<Map<String, VodProgressEntity>> =
        repo.vodProgress.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            emptyMap()
        )

    /**
     * Wraps the same player instance used for live playback, so shifting acts on what is on
     * screen.
     */
    private val timeshift = Timeshift(player)

    private val _shift = MutableStateFlow<LiveShift?>(null)
    val shift = _shift.asStateFlow()

    companion object {
        // The leading NUL character keeps this key apart from any section or group key that does
        // not itself start with NUL.
        const val SECTION_ALL = "\u0000all"

        /** How long the parental PIN stays unlocked: two hours. */
        const val UNLOCK_MS = 2 * 60 * 60 * 1_000L
    }
}
