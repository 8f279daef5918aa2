package io.github.ixdenor.channelbox.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixdenor.channelbox.AppContainer
import io.github.ixdenor.channelbox.data.AppSettings
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.OverrideEntity
import io.github.ixdenor.channelbox.data.RefreshState
import io.github.ixdenor.channelbox.data.StorageSettings
import io.github.ixdenor.channelbox.data.TvRepository
import io.github.ixdenor.channelbox.player.TvPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// This file shows part of the TvViewModel class. This part covers the PIN lock,
// hidden and locked channels, groups and categories, and the edits made to them.
// Members declared elsewhere in the class that this part uses:
// val menuSections: StateFlow<List<MenuSection>>
// fun showToast(text: String)
// companion object
// class HiddenItem
// class MenuSection
// class PinRequest
class TvViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The application must be ChannelBoxApp, otherwise this cast throws.
     */
    private val container: AppContainer =
        (app as io.github.ixdenor.channelbox.ChannelBoxApp).container

    private val repo: TvRepository = container.repo
    /**
     * Both players get software audio on API 22 and below.
     */
    private val softwareAudio = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1

    /** A separate player for a side tile. It shares the app's HTTP client. */
    fun newTilePlayer(): TvPlayer =
        TvPlayer(getApplication(), container.http, softwareAudio, false).apply {
            storageSettings = { settings.value?.storage ?: StorageSettings() }
            captionsByDefault = { settings.value?.captionsByDefault ?: false }
        }

    val player = TvPlayer(
        getApplication(), container.http, softwareAudio, true
    ).apply {
        // The lambdas read settings when called, so later setting changes apply. Before settings
        // load they give defaults. They must not run while the player is built, because settings
        // is assigned after player.
        storageSettings = { settings.value?.storage ?: StorageSettings() }
        captionsByDefault = { settings.value?.captionsByDefault ?: false }
    }

    /** True while the app is shown as floating picture-in-picture. */
    val inPip = MutableStateFlow(false)

    /**
     * This stays null until the repository first emits settings.
     */
    val settings: StateFlow<AppSettings?> = repo.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val refreshState: StateFlow<RefreshState> = repo.refreshState
        .stateIn(viewModelScope, SharingStarted.Eagerly, RefreshState.Idle)

    val overrides: StateFlow<Map<String, OverrideEntity>> = repo.overrides
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    /** Display name -> original group name. */
    @Volatile private var groupOriginals: Map<String, String> = emptyMap()

    /** The original name of a group shown as [shown]; the name itself if it was not renamed. */
    fun originalGroup(shown: String): String = groupOriginals[shown] ?: shown

    val allChannels: StateFlow<List<ChannelEntity>> = repo.allChannelsObserved
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Hidden channels, groups and categories, for the "show again" screen.
    val hiddenItems: StateFlow<List<HiddenItem>> = combine(
        repo.overrides,
        allChannels,
    ) { ov, channels ->
        val live = ov.values.filter { it.id.startsWith("c::") && it.hidden }.map {
            // If the channel is gone, the item shows its key as the name.
            val ch = channels.firstOrNull { c -> channelKey(c.id) == it.id }
            HiddenItem(it.id, ch?.name ?: it.id, "Channel", groupName = ch?.groupTitle)
        }
        // A hidden group shows under its current (renamed) name.
        val groups = ov.values.filter { it.hidden && it.id.startsWith("g::") }
            .map { HiddenItem(it.id, it.name ?: groupLabel(it.id.removePrefix("g::")), "Group") }
        val cats = ov.values.filter { it.id.startsWith("k::") && it.hidden }
            .map { HiddenItem(it.id, it.name ?: it.id, "Category") }
        live + groups + cats
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val lockedItems: StateFlow<List<HiddenItem>> = combine(
        repo.overrides,
        allChannels,
    ) { ov, channels ->
        ov.values.filter { it.locked }.mapNotNull { item ->
            when {
                // drop(3) removes the "c::" prefix. A locked channel that is no longer listed is
                // left out, unlike hidden ones.
                item.id.startsWith("c::") -> channels.firstOrNull { it.id == item.id.drop(3) }
                    ?.let { ch -> HiddenItem(item.id, ch.name, "Channel", groupName = ch.groupTitle) }
                item.id.startsWith("g::") -> HiddenItem(item.id, item.name ?: groupLabel(item.id.removePrefix("g::")), "Group")
                // A locked category without a stored name is left out.
                item.id.startsWith("k::") -> item.name?.let { category ->
                    HiddenItem(item.id, category, "Category")
                }
                else -> null
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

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
        it.copy(number = number)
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
                current.copy(number = i)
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

    private val _pinRequest = MutableStateFlow<PinRequest?>(null)
    val pinRequest: StateFlow<PinRequest?> = _pinRequest

    /** Ids of the channels that are locked themselves or through their group. */
    val lockedChannelIds: StateFlow<Set<String>> = combine(overrides, allChannels) { _, channels ->
        channels.filter { isLocked(it) }.map { it.id }.toSet()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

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
            container.settings.setPinHash(null)
            unlockedUntil = 0L
            showToast("PIN removed")
        }
    }

    /** Turn on/off protecting the settings menu with the PIN (existing code required). */
    fun setPinForSettings(on: Boolean) = requirePin("Enter your PIN") {
        viewModelScope.launch {
            // If settings have not loaded yet, nothing is saved and no toast is shown.
            val s = settings.value ?: return@launch
            container.settings.save(s.copy(pinForSettings = on))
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
}
