package io.github.ixdenor.channelbox.ui

import android.app.Application
import android.media.MediaDrm
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import io.github.ixdenor.channelbox.container
import io.github.ixdenor.channelbox.data.BackAction
import io.github.ixdenor.channelbox.data.Catchup
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.NetworkSettings
import io.github.ixdenor.channelbox.data.OverrideEntity
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.data.ProgramEntity
import io.github.ixdenor.channelbox.data.RecStatus
import io.github.ixdenor.channelbox.data.RecordingEntity
import io.github.ixdenor.channelbox.data.ReleaseInfo
import io.github.ixdenor.channelbox.data.StorageSettings
import io.github.ixdenor.channelbox.data.StreamSpec
import io.github.ixdenor.channelbox.data.StreamSpecs
import io.github.ixdenor.channelbox.data.VodCategory
import io.github.ixdenor.channelbox.data.VodEntity
import io.github.ixdenor.channelbox.data.download
import io.github.ixdenor.channelbox.player.Timeshift
import io.github.ixdenor.channelbox.player.TvPlayer
import io.github.ixdenor.channelbox.system.RefreshWorker
import io.github.ixdenor.channelbox.system.VpnManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import okhttp3.Credentials

/**
 * 7,200,000 ms; GUIDE_STEP is 30 minutes, 1,800,000 ms.
 */
internal const val GUIDE_SPAN = 2 * 60 * 60_000L
internal const val GUIDE_STEP = 30 * 60_000L

/** Synthetic category selecting the continue-watching list. */
internal const val VOD_CONTINUE = "\u0000continue"

internal const val VOD_PAGE = 3000
internal const val VOD_SEARCH_LIMIT = 300

@OptIn(ExperimentalCoroutinesApi::class)
class TvViewModel(app: Application) : AndroidViewModel(app) {

    internal val container = app.container
    internal val repo = container.repository
    // Read synchronously once, before the player is built.
    private val softwareAudio = runBlocking { container.settings.current().preferSoftwareAudio }
    /** A separate player for a side tile. It shares the app's HTTP client. */
    fun newTilePlayer(): TvPlayer =
        TvPlayer(getApplication(), container.http, softwareAudio, false).apply {
            storageSettings = { settings.value?.storage ?: StorageSettings() }
            captionsByDefault = { settings.value?.captionsByDefault ?: false }
        }

    /**
     * The software-audio flag is fixed at construction, so a later change to preferSoftwareAudio
     * does not reach this player.
     */
    val player = TvPlayer(
        getApplication(), container.http, softwareAudio, true
    ).apply {
        // The lambdas read settings when called, so later setting changes apply. Before settings
        // load they give defaults. They must not run while the player is built, because settings
        // is assigned after player.
        storageSettings = { settings.value?.storage ?: StorageSettings() }
        captionsByDefault = { settings.value?.captionsByDefault ?: false }
    }

    /** True while PiP is active. */
    val inPip = MutableStateFlow(false)

    /**
     * Null until the settings flow first emits; the player lambdas fall back to defaults
     * until then.
     */
    val settings = container.settings.flow.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val refreshState = repo.state

    // Per-item overrides keyed by id.
    val overrides = repo.overrides.overridesById()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Renamed group title -> original title, rebuilt by [allChannels] on every emission. */
    @Volatile
    private var groupOriginals: Map<String, String> = emptyMap()

    /** The original name of a group shown as [shown]; the name itself if it was not renamed. */
    fun originalGroup(shown: String): String = groupOriginals[shown] ?: shown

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
                    var edited = if (chOv?.name != null) ch.copy(name = chOv.name) else ch
                    if (chOv?.position != null) {
                        edited = edited.copy(number = chOv.position)
                        positionOverrideMatches = true
                    }
                    if (grp?.name != null) {
                        // Maps the new group title back to the original. If two groups are renamed
                        // to the same title, the one seen last wins.
                        originals[grp.name] = ch.groupTitle
                        edited = edited.copy(groupTitle = grp.name)
                    }
                    mapped += edited
                }
                groupOriginals = originals
                // Re-sort only when some channel's position was overridden; otherwise the
                // repository order stays as it is. sortedWith is stable, so channels with equal
                // positions keep their relative order.
                if (positionOverrideMatches) mapped.sortedWith(ChannelNumberComparator())
                else mapped
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Hidden groups and channels. */
    val hiddenItems = combine(repo.channels, overrides) { all, ov ->
        val groups = ov.values
            .filter { it.hidden && it.id.startsWith("grp:") }
            .map { HiddenItem(it.id, groupLabel(it.id.removePrefix("grp:")), true) }
            .sortedWith(HiddenItemLabelComparator())
        // Built from repo.channels rather than allChannels, because allChannels has already
        // dropped hidden channels. This list also includes channels of disabled playlists.
        val channels = all
            .filter { ov[channelKey(it.id)]?.hidden == true }
            .map { ch -> HiddenItem(channelKey(ch.id), ov[channelKey(ch.id)]?.name ?: ch.name, false) }
            .sortedWith(HiddenChannelLabelComparator())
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
        }.sortedWith(LockedItemsComparator())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _pinRequest = MutableStateFlow<PinRequest?>(null)
    val pinRequest = _pinRequest.asStateFlow()

    /** Ids of the channels that are locked. */
    val lockedChannelIds = combine(allChannels, overrides) { all, ov ->
        if (ov.values.any { it.locked }) all.filter { isLocked(it) }.map { it.id }.toSet() else emptySet()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet<String>())

    val favorites = repo.favorites.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    internal val _filter = MutableStateFlow<ChannelFilter>(ChannelFilter.All)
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
                .sortedWith(GroupPositionComparator(ov, this@TvViewModel))
        }

        // groupBy keeps the first-seen order of channels within each playlist.
        val bySource = all.groupBy { playlistOf(it) }
        // Only playlists that have channels get a section.
        val sources = s.playlists.filter { bySource.containsKey(it.id) }
        // Several sections appear only when more than one playlist actually has channels. A single
        // playlist, or none, gives one section with All before Favorites.
        val multi = sources.size > 1
        val single = if (multi) emptyList() else listOf(MenuSection(
            SECTION_ALL, "", listOf(ChannelFilter.All, ChannelFilter.Favorites) +
            groupsOf(all).map { ChannelFilter.Group(it) }
        ))
        if (multi) buildList {
            add(MenuSection(SECTION_ALL, "All playlists",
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
    val filters = menuSections.menuFilters()
        .stateIn(viewModelScope, SharingStarted.Eagerly,
            listOf(ChannelFilter.All, ChannelFilter.Favorites))

    /** Which menu sections are expanded, by section key. */
    private val _expanded = MutableStateFlow<Set<String>>(emptySet())
    val expanded = _expanded.asStateFlow()
    /** Channel count per filter. */
    val filterCounts = combine(filters, allChannels, favorites) { f, all, favs ->
        filterCounts(f, all, favs)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    /** Playlist id -> channel count. */
    val playlistCounts = allChannels
        .playlistCounts { playlistOf(this) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val visibleChannels = combine(allChannels, favorites, _filter) { all, favs, f ->
        visibleChannels(all, favs, f)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val now = flow {
        // Ticks every 15 seconds for as long as viewModelScope lives.
        emitNowEvery15Seconds()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, System.currentTimeMillis())

    /**
     * Bucketing to five minutes restarts the program query only when the bucket changes; each
     * query covers the six hours from then, keyed by EPG id. transformLatest cancels the previous
     * query.
     */
    val upcoming = ProgramsByEpgIdFlow(FiveMinuteBucketFlow(now).distinctUntilChanged()
        .transformLatest { emitProgramsNow(this, it) })
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val _guideStart = MutableStateFlow(roundDown(System.currentTimeMillis()))
    val guideStart = _guideStart.asStateFlow()

    val guidePrograms = GuideProgramsByEpgIdFlow(_guideStart
        .transformLatest { emitProgramsWindow(this, it) })
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    internal val _current = MutableStateFlow<ChannelEntity?>(null)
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
    /** Active recordings as [recordingKey] keys. */
    val recordingKeys = ActiveRecordingKeysFlow(recordings)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /** Ids of the channels being recorded right now. */
    val recordingChannels = RecordingChannelIdsFlow(recordings)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /** VPN tunnel state. */
    val vpnState = VpnManager.state

    private var toastId = 0
    /**
     * Ids only grow, so repeating the same text still produces a new Toast.
     */
    fun showToast(text: String) { _toast.value = Toast(++toastId, text) }
    fun clearToast(id: Int) {
        // A newer toast has a higher id, so clearing an older id leaves the newer toast on show.
        if (_toast.value?.id == id) _toast.value = null
    }

    // ---- Movies & TV Shows (VOD) ----
    val movieCount = library { repo.vod.count("movie") }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val showCount = library { repo.vod.count("series") }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // ---- Resume (VOD) ----
    // Saved watch progress keyed by item id.
    val vodProgress = VodProgressByIdFlow(repo.vod.observeProgress())
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // ---- Timeshift ----
    private val timeshift = Timeshift(File(app.cacheDir, "timeshift"), container.recorder)
    private val _shift = MutableStateFlow<LiveShift?>(null)
    val shift = _shift.asStateFlow()

    init {
        viewModelScope.launch {
            container.settings.flow.collect(SettingsCollector(this@TvViewModel))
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
                val ready: suspend () -> Unit = { ensurePlayingOnMain() }
                if (repo.refresh(ready)) ensurePlaying()
            }
        }
    }

    private fun groupLabel(name: String): String =
        if (name == "Uncategorized") "Other channels" else name

    // ---- edits ----
    private fun edit(id: String, change: (OverrideEntity) -> OverrideEntity) =
        viewModelScope.launch {
            // An id with no override starts from a default OverrideEntity.
            val current = overrides.value[id] ?: OverrideEntity(id)
            repo.putOverrides(listOf(change(current)))
        }

    fun renameChannel(ch: ChannelEntity, name: String?) = edit(channelKey(ch.id)) {
        // A blank or whitespace-only name stores null, which removes the rename.
        it.copy(name = name?.trim()?.takeIf(String::isNotEmpty))
    }

    fun setChannelNumber(ch: ChannelEntity, number: Int?) = edit(channelKey(ch.id)) {
        it.copy(position = number)
    }

    fun setChannelHidden(ch: ChannelEntity, hidden: Boolean) {
        edit(channelKey(ch.id)) { it.copy(hidden = hidden) }
        if (hidden) showToast("${ch.name} hidden – show it again in Settings → Parental controls & hidden")
    }

    /**
     * Group overrides are keyed by the original name, so a renamed group keeps its edits.
     */
    fun renameGroup(shown: String, name: String?) =
        edit(groupKey(originalGroup(shown))) { it.copy(name = name?.trim()?.takeIf(String::isNotEmpty)) }

    fun setGroupHidden(shown: String, hidden: Boolean) {
        edit(groupKey(originalGroup(shown))) { it.copy(hidden = hidden) }
        if (hidden) showToast("${groupLabel(shown)} hidden – show it again in Settings → Parental controls & hidden")
    }

    /** Move a group [delta] places in the group order, then renumber every group in that order. */
    fun moveGroup(shown: String, delta: Int) = viewModelScope.launch {
        // Build the order from the groups shown in the menu.
        val groupsInPlaylist = menuSections.value.flatMap { s ->
            s.filters.filterIsInstance<ChannelFilter.Group>().map { originalGroup(it.name) }
        }.distinct()
        val index = groupsInPlaylist.indexOf(originalGroup(shown))
        val target = index + delta
        // A group missing from the menu, or a move past either end, changes nothing.
        if (index < 0 || target !in groupsInPlaylist.indices) return@launch
        // For example, with groups [A, B, C] and C moved by -1, index is 2 and target is 1, giving
        // [A, C, B], numbered 0, 1, 2.
        val reordered = groupsInPlaylist.toMutableList().apply { add(target, removeAt(index)) }
        repo.putOverrides(
            reordered.mapIndexed { i, orig ->
                val current = overrides.value[groupKey(orig)] ?: OverrideEntity(groupKey(orig))
                // Every group in the menu gets a fresh number, replacing any earlier one.
                current.copy(position = i)
            }
        )
    }

    fun showAgain(item: HiddenItem) = edit(item.id) { it.copy(hidden = false) }

    fun resetEdits() = viewModelScope.launch {
        repo.resetEdits()
        showToast("Channel and group changes undone")
    }

    // ---- PIN lock (parental) ----
    // A correct PIN keeps everything unlocked for 2 hours.

    /**
     * This is kept in memory only. 0 means locked, and a new ViewModel starts locked.
     */
    private var unlockedUntil = 0L
    val hasPin get() = settings.value?.pinHash != null
    /**
     * With no PIN set, everything counts as unlocked.
     */
    val unlocked get() = !hasPin || System.currentTimeMillis() < unlockedUntil

    /** Run [action] now if unlocked, otherwise ask for the PIN first. */
    fun requirePin(title: String, forChannel: Boolean = false, action: () -> Unit) {
        // Only one request is pending at a time. A new one replaces any earlier one.
        if (unlocked) action() else _pinRequest.value = PinRequest(title, forChannel = forChannel, onSuccess = action)
    }

    /** Check an entered PIN. Returns true (and starts the 2h window) if it matched or a new PIN was set. */
    fun submitPin(pin: String): Boolean {
        // With no pending request, nothing is checked.
        val req = _pinRequest.value ?: return false
        return if (req.setup) {
            viewModelScope.launch { container.settings.setPinHash(hashPin(pin)); showToast("PIN saved") }
            // 2 * 60 * 60 * 1000 = 7,200,000 ms, which is 2 hours. The hash is saved
            // asynchronously, but the unlock starts at once.
            unlockedUntil = System.currentTimeMillis() + 2 * 60 * 60 * 1000L
            _pinRequest.value = null
            // The request is cleared before onSuccess runs, so an action that opens a new request,
            // as changePin does, keeps that new request.
            req.onSuccess()
            true
        } else if (hashPin(pin) == settings.value?.pinHash) {
            unlockedUntil = System.currentTimeMillis() + 2 * 60 * 60 * 1000L
            _pinRequest.value = null
            req.onSuccess()
            true
        } else false
    }

    fun cancelPin() { _pinRequest.value = null }

    /** Change the existing PIN: verify the old one first, then choose a new one. */
    fun changePin() = requirePin("Enter your current PIN") {
        // This runs inside submitPin after the old request is cleared, so this setup request stays
        // open. If already unlocked, the step asking for the current PIN is skipped.
        _pinRequest.value = PinRequest("Choose a 4-digit PIN", setup = true, onSuccess = {})
    }

    /** Remove the PIN — only after entering the current one. */
    fun removePin() = requirePin("Enter your PIN to remove it") {
        viewModelScope.launch {
            removePinNow()
            unlockedUntil = 0L
        }
    }

    /** Turn on/off protecting the settings menu with the PIN (existing code required). */
    fun setPinForSettings(on: Boolean) = requirePin("Enter your PIN") {
        viewModelScope.launch {
            applyPinForSettings(on)
            showToast(if (on) "Settings now require a PIN" else "Settings no longer need a PIN")
        }
    }

    /** Make the 2-hour unlock window end right now. */
    fun lockNow() {
        unlockedUntil = 0L
        showToast("Locked")
    }

    // ---- locks ----
    fun isLocked(ch: ChannelEntity): Boolean =
        overrides.value[channelKey(ch.id)]?.locked == true || overrides.value[groupKey(originalGroup(ch.groupTitle))]?.locked == true
    fun isGroupLocked(shown: String): Boolean = overrides.value[groupKey(originalGroup(shown))]?.locked == true
    fun isVodCategoryLocked(kind: String, category: String): Boolean =
        overrides.value[vodKey(kind, category)]?.locked == true

    private fun setLocked(id: String, locked: Boolean, label: String) {
        // Without a PIN, requirePin would run the action at once, so changing a lock is refused
        // here.
        if (!hasPin) return showToast("Set a PIN first: Settings → Parental controls & hidden")
        requirePin("Enter your PIN") {
            edit(id) { it.copy(locked = locked) }
            showToast(if (locked) "$label locked" else "$label unlocked")
        }
    }
    fun setChannelLocked(ch: ChannelEntity, locked: Boolean) = setLocked(channelKey(ch.id), locked, ch.name)
    fun setGroupLocked(shown: String, locked: Boolean) = setLocked(groupKey(originalGroup(shown)), locked, groupLabel(shown))
    fun setVodCategoryLocked(kind: String, category: String, locked: Boolean) = setLocked(vodKey(kind, category), locked, category)
    fun unlockItem(item: HiddenItem) = setLocked(item.id, false, item.label)

    fun toggleSection(key: String) {
        // Flips the section between open and closed.
        _expanded.value = if (key in _expanded.value) _expanded.value - key else _expanded.value + key
    }

    fun setSectionOpen(key: String, open: Boolean) {
        _expanded.value = if (open) _expanded.value + key else _expanded.value - key
    }

    /**
     * Flattens the sections into menu rows: a header per labelled section,
     * followed by its filters while it is open.
     */
    fun menuRows(
        sections: List<MenuSection> = menuSections.value,
        open: Set<String> = _expanded.value,
    ): List<MenuRow> = buildList {
        for (section in sections) {
            // A section without a label lists its filters at the top level, with no header.
            if (section.label.isEmpty()) {
                // The third argument is false only for these header-less rows.
                section.filters.forEach { add(MenuRow.Item(it, section.key, false)) }
                continue
            }
            // The all-channels section is always open.
            val isOpen = section.key == SECTION_ALL || section.key in open
            add(
                MenuRow.Header(
                    section.key,
                    section.label,
                    isOpen,
                    // The all-channels section can't be collapsed.
                    section.key != SECTION_ALL,
                ),
            )
            if (isOpen) section.filters.forEach { add(MenuRow.Item(it, section.key, true)) }
        }
    }

    /** Open whatever a filter lives under, then return the new rows to render. */
    fun revealInMenu(filter: ChannelFilter): List<MenuRow> {
        // When a filter sits in several sections, only the first one is opened.
        menuSections.value.firstOrNull { filter in it.filters }
            ?.let { if (it.key != SECTION_ALL) setSectionOpen(it.key, true) }
        return menuRows()
    }

    /**
     * For a Group whose playlist section is labelled "Home" with the label "News", this gives
     * "Home · News"; with no playlist id, no matching section or an empty label it is just "News".
     */
    fun filterTitle(
        f: ChannelFilter,
        sections: List<MenuSection> = menuSections.value,
    ): String = when (f) {
        // A playlist's group is prefixed with the label of that playlist's section.
        is ChannelFilter.Group -> f.playlistId
            ?.let { id -> sections.firstOrNull { it.key == id }?.label.orEmpty() }
            .orEmpty()
            .let { if (it.isEmpty()) f.label else "$it · ${f.label}" }
        else -> f.label
    }

    /** The installed app's version. */
    fun getAppVersion(): String = updater.currentVersion

    // ── Recording ────────────────────────────────────────────────────────

    /** The folder recordings are saved in. */
    fun getRecordingsFolder(): File = container.recorder.directory()

    /**
     * Whether the recorder can capture this channel's stream; if it can't,
     * a toast says why.
     */
    private fun canRecord(ch: ChannelEntity): Boolean {
        if (recorder.canRecord(StreamSpecs.from(ch))) return true
        showToast("${ch.name} uses Smooth Streaming, which can't be recorded yet")
        return false
    }

    // ── App updates ──────────────────────────────────────────────────────

    /** True while the install-permission settings page has been opened and we expect to resume a download. */
    private var pendingInstall = false

    fun checkForUpdates(manual: Boolean) {
        // A check or download already running is not restarted or overlapped.
        if (_update.value is UpdateState.Checking || _update.value is UpdateState.Downloading) return
        viewModelScope.launch {
            _update.value = UpdateState.Checking
            val result = runCatching { updater.latest() }
            val latest = result.getOrNull()
            _update.value = when {
                // Any thrown error becomes Failed, with a fixed text when the exception has no
                // message.
                result.isFailure -> UpdateState.Failed(result.exceptionOrNull()?.message ?: "Couldn't reach GitHub")
                latest != null && updater.isNewer(latest) -> UpdateState.Available(latest)
                else -> UpdateState.UpToDate
            }
            val state = _update.value
            // Without an update to offer, only a manual check keeps its result on show.
            if (state !is UpdateState.Available) {
                // An automatic check with nothing to offer, or one that failed, drops back to Idle
                // so no result is left on show.
                if (!manual) _update.value = UpdateState.Idle
                return@launch
            }
            val skipped = container.settings.current().skippedVersion
            // StateFlow ignores a write equal to its current value, so a manual check first writes
            // false to make the following true a real change.
            if (manual) _updatePrompt.value = false
            // A manual check always prompts; an automatic one prompts only when the offered
            // version differs from the skipped one, e.g. offered "2.1" with "2.1" skipped stays
            // silent.
            _updatePrompt.value = manual || state.release.version != skipped
        }
    }

    /** Download the shown release, then hand it to the installer. */
    fun startUpdate() {
        // Only a release already offered as Available can be downloaded; otherwise this does
        // nothing.
        val release = (_update.value as? UpdateState.Available)?.release ?: return
        // The install permission is asked for before anything is downloaded.
        if (!updater.canInstall()) {
            if (updater.openInstallPermission()) {
                // Lets resumePendingUpdate retry the download once the user returns from settings.
                pendingInstall = true
                showToast("Turn on \"Allow\" for Channelbox, then press Back")
            } else {
                showToast("Allow \"Install unknown apps\" for Channelbox in Android settings")
            }
            return
        }
        viewModelScope.launch {
            _update.value = UpdateState.Downloading(release, 0)
            try {
                val file = updater.download(release) { pct ->
                    _update.value = UpdateState.Downloading(release, pct)
                }
                // Reset the state and close the prompt before the installer is started.
                _update.value = UpdateState.Available(release)
                _updatePrompt.value = false
                updater.install(file)
            } catch (e: Exception) {
                // Failures from both the download and the installer hand-off end up here.
                _update.value = UpdateState.Failed(e.message ?: "Download failed")
            }
        }
    }

    /** Retries the update after coming back from the install-permission settings page. */
    fun resumePendingUpdate() {
        if (!pendingInstall) return
        // Cleared first, so each settings visit leads to at most one retry.
        pendingInstall = false
        if (updater.canInstall()) startUpdate()
        else showToast("Channelbox still isn't allowed to install apps")
    }

    /**
     * Hides the update prompt; with [skipThisVersion] the offered version is
     * saved as skipped.
     */
    fun dismissUpdate(skipThisVersion: Boolean) {
        _updatePrompt.value = false
        if (skipThisVersion) {
            (_update.value as? UpdateState.Available)?.let { current ->
                viewModelScope.launch { container.settings.setSkippedVersion(current.release.version) }
            }
        }
    }

    /**
     * Returns the launched Job; the setting is saved asynchronously.
     */
    fun setAutoUpdateCheck(on: Boolean) =
        viewModelScope.launch { container.settings.setAutoUpdateCheck(on) }

    // --- recording ---

    /** Records the channel currently being watched, starting now and running
     *  to the end of the programme on air.  Toggles (a second tap stops the
     *  in-progress capture). */
    fun toggleRecordCurrent() {
        // With no channel being watched, a tap does nothing.
        val channel = _current.value ?: return
        // Toggle off an in-progress capture of this channel.
        recordings.value.firstOrNull { it.channelId == channel.id && it.status == "recording" }
            ?.let { stopRecording(it); return }
        if (!canRecord(channel)) return
        val now = System.currentTimeMillis()
        val programs = channel.epgId?.let { upcoming.value[it] }
        val (currentProgram, _) = nowAndNext(programs, now)
        viewModelScope.launch { scheduleCurrentRecording(currentProgram, channel, now) }
    }

    /** Toggle a specific programme: record it whether it airs now or later,
     *  padded by a minute before the start and two minutes after the end, with
     *  the programme start carried along.  A second tap cancels the scheduled
     *  (or in-progress) capture. */
    fun toggleRecordProgram(channel: ChannelEntity, program: ProgramEntity) {
        // A capture matches when the channel and programme start agree and its status is active,
        // so a second tap on the same programme stops it.
        recordings.value
            .firstOrNull { it.channelId == channel.id && it.programStart == program.start &&
                RecStatus.ACTIVE.contains(it.status) }
            ?.let { stopRecording(it); return }
        if (!canRecord(channel)) return
        val now = System.currentTimeMillis()
        // A programme that has already ended cannot be scheduled.
        if (program.stop <= now) {
            showToast("That programme has already finished"); return
        }
        viewModelScope.launch {
            recorder.schedule(
                channel, program.title,
                maxOf(now, program.start - 60_000L),
                program.stop + 120_000L,
                program.start)
            showToast(
                if (program.start > now) "Recording scheduled: ${program.title}"
                else "● Recording: ${program.title}")
        }
    }

    fun stopRecording(recording: RecordingEntity) {
        viewModelScope.launch {
            recorder.stop(recording)
            // The toast uses the status at the time of the tap, not the status after stopping.
            showToast(if (recording.status == "scheduled") "Recording cancelled"
                      else "Recording stopped")
        }
    }

    fun deleteRecording(recording: RecordingEntity) {
        viewModelScope.launch {
            recorder.delete(recording)
            showToast("Recording deleted")
        }
    }

    /** Plays a recording from disk, or streams it back from the WebDAV share. */
    fun playRecording(recording: RecordingEntity) {
        // Runs before the file check, so it also happens when the recording has no file.
        endShift()
        val file = recording.filePath ?: return
        val s = settings.value
        val dav = s?.storage ?: StorageSettings()
        // Order matters: the HLS and DASH manifests are also absolute paths, so they must be
        // matched before the plain "/" branch.
        when {
            // HLS-format capture.
            file.endsWith("index.m3u8") -> {
                val spec = StreamSpecs.from(recording)
                player.playOnDemand(StreamSpec(
                    Uri.fromFile(File(file)).toString(), spec.headers, spec.drm,
                    "application/x-mpegURL"))
            }
            // DASH-format capture.
            file.endsWith("manifest.mpd") -> {
                val spec = StreamSpecs.from(recording)
                player.playOnDemand(StreamSpec(
                    Uri.fromFile(File(file)).toString(), spec.headers, spec.drm,
                    "application/dash+xml"))
            }
            // Absolute path: local file, played with its DRM spec when it has one.
            file.startsWith("/") -> {
                val drm = StreamSpecs.from(recording).drm
                if (drm != null)
                    player.playOnDemand(StreamSpec(Uri.fromFile(File(file)).toString(), emptyMap(), drm, null))
                else player.playFile(file)
            }
            // Covers both http and https. The Basic credentials come from the storage settings, or
            // from the defaults when none are set.
            file.startsWith("http") -> player.playOnDemand(
                StreamSpec(
                    file,
                    mapOf("Authorization" to Credentials.basic(
                        dav.davUser, dav.davPass)),
                    null, null))
            else -> player.playOnDemand(StreamSpec(file, emptyMap(), null, null))
        }
    }

    // --- catch-up ---

    /** True when [program] is in the past but still inside [channel]'s archive window. */
    fun canCatchUp(channel: ChannelEntity, program: ProgramEntity, now: Long =
            System.currentTimeMillis()): Boolean =
        Catchup.isAvailable(channel.catchupType, channel.catchupSource, channel.catchupDays)
        && program.start < now
        && program.start >= now - channel.catchupDays * 24 * 3600_000L

    /** Plays [program] from the provider's archive.  Returns false if no
     *  catch-up URL could be built. */
    fun playCatchUp(channel: ChannelEntity, program: ProgramEntity): Boolean {
        endShift()
        val live = StreamSpecs.from(channel)
        val url = Catchup.buildUrl(channel.streamUrl, channel.catchupType,
            channel.catchupSource, program.start, program.stop) ?: return false
        // Archive URLs use the same headers as the live stream.
        val spec = StreamSpecs.parse(url, live.headers, channel.drmType, channel.drmKey, null)
        player.playOnDemand(StreamSpec(spec.url, spec.headers, spec.drm, spec.mime))
        return true
    }

    fun setPreferSoftwareAudio(on: Boolean): Job = viewModelScope.launch {
        container.settings.setPreferSoftwareAudio(on)
        showToast("Takes effect the next time Channelbox starts")
    }

    fun setVideoScale(scale: Int): Job = viewModelScope.launch { container.settings.setVideoScale(scale) }
    fun setMaxQuality(height: Int): Job = viewModelScope.launch { container.settings.setMaxQuality(height) }
    fun setPipOnLeave(on: Boolean): Job = viewModelScope.launch { container.settings.setPipOnLeave(on) }

    fun setIdleClose(seconds: Int): Job = viewModelScope.launch { container.settings.setIdleClose(seconds) }
    fun setGuideDays(days: Int): Job = viewModelScope.launch { container.settings.setGuideDays(days) }

    /** Only DNS / the proxy are compared with the settings read at startup. */
    fun networkNeedsRestart(now: NetworkSettings): Boolean {
        // Compares against the values read at startup, not the last saved ones. Reverting to the
        // startup values therefore needs no restart. VPN fields are never compared.
        val old = container.startupNetwork
        return now.dns != old.dns || now.dnsCustomUrl != old.dnsCustomUrl ||
            now.proxyType != old.proxyType || now.proxyHost != old.proxyHost ||
            now.proxyPort != old.proxyPort || now.proxyUser != old.proxyUser ||
            now.proxyPass != old.proxyPass
    }
    fun saveNetwork(n: io.github.ixdenor.channelbox.data.NetworkSettings) =
        viewModelScope.launch { container.settings.saveNetwork(n) }

    /** Master toggle. Brings the tunnel up or down; once connected, replays the current
     *  channel so the player goes through the new network. */
    fun setVpnEnabled(on: Boolean) = viewModelScope.launch {
        val s = container.settings.current().network
        // Enabling with a blank config saves nothing and leaves the flag unchanged.
        if (on && s.vpnConfig.isBlank()) { showToast("Add a WireGuard config first"); return@launch }
        // Saved before connecting, so the enabled flag persists even if the connect call returns
        // false.
        container.settings.saveNetwork(s.copy(vpnEnabled = on))
        if (on) {
            if (io.github.ixdenor.channelbox.system.VpnManager.connect(getApplication(), s.vpnConfig, s.vpnAllApps)) {
                showToast("VPN connected")
                // Replays only when the connect call returns true and a channel is current.
                _current.value?.let { player.play(StreamSpecs.from(it)) }
            }
        } else {
            io.github.ixdenor.channelbox.system.VpnManager.disconnect()
            showToast("VPN off")
        }
    }

    /** Save the config + scope. Returns the validation error if the config isn't valid
     *  WireGuard. Reconnects if the tunnel is already switched on. */
    fun saveVpnConfig(config: String, allApps: Boolean): String? {
        // A non-null result is the validation error. In that case nothing is saved.
        io.github.ixdenor.channelbox.system.VpnManager.validate(config)?.let { return it }
        viewModelScope.launch {
            val old = container.settings.current().network
            // The trimmed config is stored, while validation ran on the untrimmed text.
            val saved = old.copy(vpnConfig = config.trim(), vpnAllApps = allApps)
            container.settings.saveNetwork(saved)
            // Reconnects only if the tunnel was switched on before this save. It disconnects first
            // so the new config and scope take effect.
            if (old.vpnEnabled) {
                io.github.ixdenor.channelbox.system.VpnManager.disconnect()
                io.github.ixdenor.channelbox.system.VpnManager.connect(getApplication(), saved.vpnConfig, saved.vpnAllApps)
            }
        }
        // Returns before the launched save and reconnect have finished.
        return null
    }

    /** Download a URL's text through the app's own client. */
    suspend fun fetchText(url: String): String = container.http.download(url) { body ->
        body.bufferedReader().readText()
    }
    fun saveStorage(st: StorageSettings) =
        viewModelScope.launch { container.settings.saveStorage(st) }

    /** Runs the storage layer's check on the chosen location. */
    suspend fun testStorage(st: StorageSettings): String? =
        container.storage.test(st)

    /** Describes the location the given storage settings resolve to. */
    suspend fun describeStorage(st: StorageSettings): String =
        container.storage.describe(st)

    /** How many removable drives are attached. */
    fun removableDrives(): Int = container.storage.removableDirectories().size

    /** Ask MediaDrm for this device's Widevine security level, or "not available" if it
     *  can't be read. */
    fun widevineLevel(): String = runCatching {
        // The constructor throws if Widevine is unsupported, and runCatching turns that into "not
        // available".
        val drm = MediaDrm(C.WIDEVINE_UUID)
        try {
            drm.getPropertyString("securityLevel")
        } finally {
            // `release()` is deprecated from API 28 in favour of `close()`. The finally block
            // still frees the session when the property read throws.
            @Suppress("DEPRECATION")
            drm.release()
        }
    }.getOrElse { "not available" }

    // -- VOD --

    /** Re-reads the library each time the VOD version changes. */
    private fun <T> library(read: suspend () -> T): Flow<T> =
        repo.vodVersion.mapLatest { read() }

    fun vodCategories(kind: String): Flow<List<VodCategory>> = library { repo.vod.categories(kind) }

    fun vodContinueCount(kind: String): Flow<Int> = library { repo.vod.continueCount(kind) }

    fun vodItems(kind: String, category: String?, query: String): Flow<List<VodEntity>> =
        VisibleVodItemsFlow(library { libraryRaw(this, query, kind, category) }, query, category, this, kind)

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
            persistVodProgress(duration, position, item, showId)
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
        if (channel != null && isLocked(channel) && !unlocked) {
            requirePin("Enter your PIN to watch ${channel.name}", forChannel = true, action)
        } else action()
    }

    /** The channel watched before the current one. */
    internal var previous: ChannelEntity? = null

    private var reloadJob: Job? = null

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
            reloadNow(change)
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
            // before the reload runs.
            withContext(NonCancellable) { removePlaylistNow(id) }
        }
    }

    fun clearSavedData() {
        reload {
            withContext(NonCancellable) { clearSavedDataNow() }
        }
    }

    fun setPlaylistEnabled(id: String, on: Boolean) = reload { container.settings.setPlaylistEnabled(id, on) }

    fun movePlaylist(id: String, delta: Int) = reload { container.settings.movePlaylist(id, delta) }

    /** Refreshes the sources and, if the refresh reports true, makes sure playback is running. */
    internal suspend fun reloadAfterSourceChange() {
        val channelsReady: suspend () -> Unit = {
            withContext(Dispatchers.Main) { onChannelsReady() }
        }
        // The callback runs onChannelsReady on the main thread whenever refresh invokes it. When
        // refresh returns false, the final call below is skipped.
        if (!repo.refresh(channelsReady)) return
        ensurePlaying()
    }

    fun setStartOnBoot(on: Boolean) = viewModelScope.launch { container.settings.setStartOnBoot(on) }

    fun setStartOnWake(on: Boolean) = viewModelScope.launch { container.settings.setStartOnWake(on) }

    fun setInvertChannelKeys(on: Boolean) = viewModelScope.launch { container.settings.setInvertChannelKeys(on) }

    fun setCaptionsByDefault(on: Boolean) = viewModelScope.launch { container.settings.setCaptionsByDefault(on) }

    fun setBackAction(action: BackAction) = viewModelScope.launch { container.settings.setBackAction(action) }

    /** Saves the refresh interval and reschedules the background refresh for [hours]. */
    fun setRefreshHours(hours: Int) = viewModelScope.launch {
        container.settings.setRefreshHours(hours)
        RefreshWorker.schedule(getApplication<Application>(), hours)
    }

    /** Steps to the next preset refresh interval, wrapping around to the first one. */
    fun cycleRefreshHours(currentHours: Int) = viewModelScope.launch { cycleRefreshHoursNow(currentHours) }

    companion object {
        fun vodKey(kind: String, category: String) = "vod:$kind:$category"
        fun recordingKey(channelId: String, programStart: Long) = "$channelId@$programStart"
        /** Floor a timestamp to the start of its 30-minute slot. */
        fun roundDown(time: Long) = time - time.mod(GUIDE_STEP)

        /**
         * The "ch:" and "grp:" prefixes keep a channel id and a group name from producing the same
         * key.
         */
        fun channelKey(id: String) = "ch:$id"
        fun groupKey(name: String) = "grp:$name"

        /**
         * Channels without a playlistId count as the "main" playlist.
         */
        internal fun playlistOf(ch: ChannelEntity) = ch.playlistId ?: "main"

        private fun hashPin(pin: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            val bytes = md.digest("channelbox-pin:$pin".toByteArray())
            // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        // The leading NUL character keeps this key apart from any section or group key that does
        // not itself start with NUL.
        const val SECTION_ALL = "\u0000all"

        /** How long the parental PIN stays unlocked: two hours. */
        const val UNLOCK_MS = 2 * 60 * 60 * 1_000L
    }

    /** A guide programme together with its channel. */
    data class GuideHit(val channel: ChannelEntity, val program: ProgramEntity)
    /**
     * The id keeps two toasts with the same text unequal, so a StateFlow, which drops a value
     * equal to its current one, still emits the repeat.
     */
    data class Toast(val id: Int, val text: String)

    /** A hidden channel or group. */
    data class HiddenItem(val id: String, val label: String, val isGroup: Boolean)

    /** Live time-shift state. */
    data class LiveShift(val paused: Boolean, val buffered: Boolean, val startedAt: Long, val onBuffer: Boolean)

    /** A labelled group of channel filters. */
    data class MenuSection(val key: String, val label: String, val filters: List<ChannelFilter>)

    /**
     * Data class equality includes onSuccess, and lambdas compare by reference, so two requests
     * with the same title are equal only when they share one callback instance.
     */
    data class PinRequest(
        val title: String,
        val setup: Boolean = false,
        val forChannel: Boolean = false,
        val onSuccess: () -> Unit
    )

    /** Progress of the app update check and download. */
    sealed interface UpdateState {
        data object Idle : UpdateState
        data object Checking : UpdateState
        data object UpToDate : UpdateState
        data class Available(val release: ReleaseInfo) : UpdateState
        data class Downloading(val release: ReleaseInfo, val percent: Int) : UpdateState
        data class Failed(val message: String) : UpdateState
    }
}
