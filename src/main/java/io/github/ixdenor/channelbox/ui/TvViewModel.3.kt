package io.github.ixdenor.channelbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixdenor.channelbox.container
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.StorageSettings
import io.github.ixdenor.channelbox.player.Timeshift
import io.github.ixdenor.channelbox.player.TvPlayer
import io.github.ixdenor.channelbox.system.VpnManager
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@OptIn(ExperimentalCoroutinesApi::class)
class TvViewModel(app: Application) : AndroidViewModel(app) {

    private val container = app.container
    internal val repo = container.repository
    // Read synchronously once, before the player is built.
    private val softwareAudio = runBlocking { container.settings.current().preferSoftwareAudio }
    /**
     * The software-audio flag is fixed at construction, so a later change to preferSoftwareAudio
     * does not reach this player.
     */
    internal val player = TvPlayer(app, container.http, softwareAudio)

    /** True while PiP is active. */
    val inPip = MutableStateFlow(false)

    /**
     * Null until the settings flow first emits; the player lambdas in init fall back to defaults
     * until then.
     */
    val settings = container.settings.flow.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val refreshState = repo.state

    // Per-item overrides keyed by id.
    val overrides = repo.overrides.map { list -> list.associateBy { it.id } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Renamed group title -> original title, rebuilt by [allChannels] on every emission. */
    @Volatile
    private var groupOriginals: Map<String, String> = emptyMap()

    /** Channels of enabled playlists with hidden entries removed and renames and position
     *  overrides applied. */
    val allChannels = combine(repo.channels, overrides, container.settings.flow) { all, ov, settings ->
        // Only channels of enabled playlists are shown
        val liveIds = settings.playlists.filter { it.enabled }.mapTo(HashSet()) { it.id }
        val visible = all.filter { playlistOf(it) in liveIds }
        when {
            // With no overrides, the list is passed through uncopied, and the rename map is
            // cleared so earlier renames do not linger.
            ov.isEmpty() -> {
                groupOriginals = emptyMap()
                visible
            }
            else -> {
                val originals = HashMap<String, String>()
                val mapped = ArrayList<ChannelEntity>(visible.size)
                var positionOverrideMatches = false
                for (ch in visible) {
                    val grp = ov[groupKey(ch.groupTitle)]
                    val chOv = ov[channelKey(ch.id)]
                    // Hidden channels and channels in hidden groups are skipped before any rename,
                    // so they never reach allChannels or any count built from it.
                    if (grp?.hidden == true || chOv?.hidden == true) continue
                    var ch2 = if (chOv?.name != null) ch.copy(name = chOv.name) else ch
                    if (chOv?.position != null) {
                        ch2 = ch2.copy(position = chOv.position)
                        positionOverrideMatches = true
                    }
                    if (grp?.name != null) {
                        // Maps the new group title back to the original. If two groups are renamed
                        // to the same title, the one seen last wins.
                        originals[grp.name] = ch.groupTitle
                        ch2 = ch2.copy(groupTitle = grp.name)
                    }
                    mapped += ch2
                }
                groupOriginals = originals
                // Re-sort only when some channel's position was overridden; otherwise the
                // repository order stays as it is. sortedBy is stable, so channels with equal
                // positions keep their relative order.
                if (positionOverrideMatches) mapped.sortedBy { it.position }
                else mapped
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Hidden groups and channels. */
    val hiddenItems = combine(repo.channels, overrides) { all, ov ->
        val groups = ov.values
            .filter { it.hidden && it.id.startsWith("grp:") }
            .map { HiddenItem(it.id, groupLabel(it.id.removePrefix("grp:")), true) }
            .sortedBy { it.name.lowercase() }
        // Built from repo.channels rather than allChannels, because allChannels has already
        // dropped hidden channels. This list also includes channels of disabled playlists.
        val channels = all
            .filter { ov[channelKey(it.id)]?.hidden == true }
            .map { ch -> HiddenItem(channelKey(ch.id), ov[channelKey(ch.id)]?.name ?: ch.name, false) }
            .sortedBy { it.name.lowercase() }
        // Groups come first, then channels, each sorted case-insensitively by name.
        groups + channels
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Locked groups, VOD libraries and channels. */
    val lockedItems = combine(repo.channels, overrides) { all, ov ->
        val names = all.associate { channelKey(it.id) to it.name }
        // For VOD ids, the two substringAfter calls strip the prefix and type. For example,
        // "vod:movie:Foo" becomes "Movies: Foo", and any other "vod:" id is labelled "TV Shows".
        ov.values.filter { it.locked }.map { o ->
            when {
                o.id.startsWith("grp:") -> HiddenItem(o.id, "Group: ${groupLabel(o.id.removePrefix("grp:"))}", true)
                o.id.startsWith("vod:") -> HiddenItem(
                    o.id,
                    "${if (o.id.startsWith("vod:movie:")) "Movies" else "TV Shows"}: ${o.id.substringAfter(':').substringAfter(':')}",
                    true
                )
                else -> HiddenItem(o.id, o.name ?: names[o.id] ?: "Channel", false)
            }
        }.sortedBy { it.name.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    data class PinRequest(
        val title: String,
        val confirmLabel: String,
        val onSuccess: () -> Unit
    )
    private val _pinRequest = MutableStateFlow<PinRequest?>(null)
    val pinRequest = _pinRequest.asStateFlow()

    /**
     * Replaces any request that is already pending.
     */
    fun ungateLocked(title: String, onSuccess: () -> Unit) {
        _pinRequest.value = PinRequest("Unlock $title", "Unlock", onSuccess)
    }

    fun cancelPinRequest() { _pinRequest.value = null }

    fun confirmPinRequest(input: String) {
        // With no pending request, the input is ignored.
        val req = _pinRequest.value ?: return
        // On a wrong PIN the request stays pending, so the user can try again.
        if (input != requirePin()) {
            showToast("Incorrect PIN")
            return
        }
        // Cleared before onSuccess runs, so a callback that opens a new PIN request is not wiped
        // out afterwards.
        _pinRequest.value = null
        req.onSuccess()
    }

    /** Ids of the channels that are locked. */
    val lockedChannelIds = combine(allChannels, overrides) { all, ov ->
        if (ov.values.any { it.locked }) all.filter { isLocked(it) }.map { it.id }.toSet() else emptySet()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet<String>())

    val favorites = repo.favorites.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    private val _filter = MutableStateFlow<ChannelFilter>(ChannelFilter.All)
    val filter = _filter.asStateFlow()

    // Sections of the filter menu: a single one when at most one playlist has channels, else an
    // "All playlists" section followed by one section per playlist with its groups.
    val menuSections = combine(allChannels, container.settings.flow, overrides) { all, s, _ ->
        // Distinct group titles with "Uncategorized" last, then ordered by the group overrides
        fun groupsOf(channels: List<ChannelEntity>): List<String> {
            val titles = channels.map { it.groupTitle }.distinct()
            val named = titles.filter { it != "Uncategorized" }
            val fallback = titles.filter { it == "Uncategorized" }
            // Reads the current overrides directly; overrides is part of the combine only so that
            // reordering groups re-emits the menu.
            val ov = overrides.value
            return (named + fallback)
                .sortedBy { ov[groupKey(it)]?.position ?: Int.MAX_VALUE }
        }

        // groupBy keeps the first-seen order of channels within each playlist.
        val bySource = all.groupBy { playlistOf(it) }
        // Only playlists that have channels get a section.
        val sources = s.playlists.filter { bySource.containsKey(it.id) }
        // Several sections appear only when more than one playlist actually has channels. A single
        // playlist, or none, gives one section with All before Favorites.
        val multi = sources.size > 1
        val single = if (multi) emptyList() else listOf(MenuSection(
            "\u0000all", "", listOf(ChannelFilter.All, ChannelFilter.Favorites) +
            groupsOf(all).map { ChannelFilter.Group(it) }
        ))
        if (multi) buildList {
            add(MenuSection("\u0000all", "All playlists",
                listOf(ChannelFilter.Favorites, ChannelFilter.All)))
            // getValue cannot fail here, because sources was filtered to ids present in bySource.
            sources.forEach { src ->
                add(MenuSection(src.id, src.displayName,
                    listOf(ChannelFilter.Source(src.id, src.displayName)) +
                        groupsOf(bySource.getValue(src.id))
                            .map { ChannelFilter.Group(it, src.id) }))
            }
        }
        else single
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Derived from [menuSections]. */
    val filters = menuSections.map { sections -> sections.flatMap { it.filters } }
        .stateIn(viewModelScope, SharingStarted.Eagerly,
            listOf(ChannelFilter.All, ChannelFilter.Favorites))

    /** Which menu sections are expanded, by section key. */
    private val _expanded = MutableStateFlow<Set<String>>(emptySet())
    val expanded = _expanded.asStateFlow()
    /** Channel count per filter. */
    val filterCounts = combine(filters, allChannels, favorites) { f, all, favs ->
        f.associateWith { filterName ->
            when {
                // Anything that is not Favorites, All or Source is treated as a Group. A Group
                // without a playlistId counts matches across all playlists.
                filterName == ChannelFilter.Favorites -> all.count { it.id in favs }
                filterName == ChannelFilter.All -> all.size
                filterName is ChannelFilter.Source -> all.count { playlistOf(it) == filterName.playlistId }
                else -> all.count { it.groupTitle == (filterName as ChannelFilter.Group).title
                    && (filterName.playlistId == null || playlistOf(it) == filterName.playlistId) }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    /** Playlist id -> channel count. */
    val playlistCounts = allChannels
        .map { all -> all.groupingBy { playlistOf(it) }.eachCount() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val visibleChannels = combine(allChannels, favorites, _filter) { all, favs, f ->
        when {
            f == ChannelFilter.Favorites -> all.filter { it.id in favs }
            f == ChannelFilter.All -> all
            f is ChannelFilter.Source -> all.filter { playlistOf(it) == f.playlistId }
            else -> (f as ChannelFilter.Group).let {
                all.filter { ch -> ch.groupTitle == it.title
                    && (it.playlistId == null || playlistOf(ch) == it.playlistId) }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val now = flow {
        // Ticks every 30 seconds for as long as viewModelScope lives.
        while (true) { emit(System.currentTimeMillis()); delay(30_000) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, System.currentTimeMillis())

    /**
     * Bucketing to the hour restarts the program query only when the hour changes. For example,
     * 7_250_000 ms gives bucket 2, so the query runs from 7_200_000. flatMapLatest cancels the
     * previous query.
     */
    val upcoming = now.map { it / 3_600_000 }.distinctUntilChanged()
        .flatMapLatest { hour -> repo.programsFrom(hour * 3_600_000L) }
        .map { programs -> programs.groupBy { it.channelId } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val _guideStart = MutableStateFlow(roundDown(System.currentTimeMillis()))
    val guideStart = _guideStart.asStateFlow()

    val guidePrograms = _guideStart
        .flatMapLatest { start -> repo.programsFrom(start) }
        .map { programs -> programs.groupBy { it.channelId } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val _current = MutableStateFlow<ChannelEntity?>(null)
    val current = _current.asStateFlow()
    /** Bumped on each channel change so the info banner re-appears. */
    private val _bannerToken = MutableStateFlow(0)
    val bannerToken = _bannerToken.asStateFlow()

    private val _toast = MutableStateFlow<Toast?>(null)
    val toast = _toast.asStateFlow()

    val updater = container.updater
    private val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val update = _update.asStateFlow()
    private val _updatePrompt = MutableStateFlow(false)
    val updatePrompt = _updatePrompt.asStateFlow()

    val recorder = container.recorder
    val recordings = recorder.recordings.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** Recordings as `channelId@start` keys. */
    val recordingKeys = recordings.map { list -> list.map { "${it.channelId}@${it.start}" }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /** Ids of the channels that have a recording. */
    val recordingChannels = recordings.map { list -> list.map { it.channelId }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /** VPN tunnel state. */
    val vpnState = VpnManager.state

    /**
     * Only one toast is held at a time; a new one replaces any that has not been consumed.
     */
    fun showToast(text: String) { _toast.value = Toast(text) }
    fun consumeToast() { _toast.value = null }

    // ---- Movies & TV Shows (VOD) ----
    val movieCount = library { repo.vod.count("movie") }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val showCount = library { repo.vod.count("series") }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // ---- Resume (VOD) ----
    // Saved watch progress keyed by "type:id".
    val vodProgress = repo.vod.observeProgress().map { rows -> rows.associateBy { "${it.type}:${it.id}" } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    init {
        // The player reads the storage settings and the captions default from the latest settings.
        player.setStorageSettings { settings.value?.storage ?: StorageSettings() }
        // These lambdas read settings.value on each call, so the player sees the latest settings
        // without being rebuilt.
        player.setCaptionsByDefault { settings.value?.captionsByDefault ?: false }
        viewModelScope.launch {
            container.settings.flow.collect { s ->
                // Forward the cache cap and re-apply the disk-cache policy immediately.
                player.diskCacheMb = s.storage.diskCacheMb
                // Must run after diskCacheMb is set, so the policy uses the new cap.
                player.applyStoragePolicy()
            }
        }
        viewModelScope.launch {
            // Check for updates shortly after startup, if enabled.
            delay(8_000)
            // The setting is read after the delay, so a change made during the first 8 seconds is
            // honoured.
            if (container.settings.current().autoUpdateCheck) checkForUpdates(manual = false)
        }
        viewModelScope.launch {
            // Bring the VPN back up if it was on. Without the VPN permission, point the user to
            // Settings instead.
            val s = container.settings.current()
            if (s.network.vpnEnabled && s.network.vpnConfig.isNotBlank()) {
                // A null intent leads straight to connect; any other result only shows a toast.
                if (VpnManager.permissionIntent(app) == null) {
                    if (!VpnManager.connect(app, s.network.vpnConfig, s.network.vpnAllApps))
                        showToast("VPN didn't connect – check Settings → Network")
                } else {
                    showToast("Allow the VPN in Settings → Network")
                }
            }
            // Failures here are ignored.
            runCatching { repo.dropRemovedPlaylists() }
            // Without a source, nothing is loaded or refreshed.
            if (!s.hasSource) return@launch
            // Show cached channels immediately, then refresh only when needed.
            val hadCache = repo.allChannels().isNotEmpty()
            // Cached channels start playing before any network refresh.
            if (hadCache) ensurePlaying()
            // A refreshHours of 0 or less turns off staleness. For example, 6 hours allows
            // 21_600_000 ms since lastRefresh.
            val stale = s.refreshHours > 0 &&
                System.currentTimeMillis() - s.lastRefresh > s.refreshHours * 3_600_000L
            if (!hadCache || stale) {
                // ensurePlaying is handed to refresh and also called when refresh returns true, so
                // it may run more than once here.
                val ready: suspend () -> Unit = { ensurePlaying() }
                if (repo.refresh(ready)) ensurePlaying()
            }
        }
    }

    // ---- Timeshift ----
    private val timeshift = Timeshift(File(app.cacheDir, "timeshift"), container.recorder)
    private val _shift = MutableStateFlow<LiveShift?>(null)
    val shift = _shift.asStateFlow()
}
