package io.github.ixdenor.channelbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixdenor.channelbox.AppContainer
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity
import io.github.ixdenor.channelbox.data.Recorder
import io.github.ixdenor.channelbox.data.RecordingEntity
import io.github.ixdenor.channelbox.data.StreamSpecs
import io.github.ixdenor.channelbox.data.Updater
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TvViewModel(application: Application) : AndroidViewModel(application) {

    internal val c: AppContainer

    // ── Left menu ────────────────────────────────────────────────────────

    val favorites: StateFlow<Set<String>>

    val filter: StateFlow<ChannelFilter>

    /** The menu's sections and the filters each one holds. */
    val menuSections: StateFlow<List<MenuSection>>

    val filters: StateFlow<List<ChannelFilter>>

    /** Keys of the sections that are open. */
    private val _expanded = MutableStateFlow<Set<String>>(emptySet())
    val expanded: StateFlow<Set<String>> = _expanded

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
            val isOpen = section.key == "\u0000all" || section.key in open
            add(
                MenuRow.Header(
                    section.key,
                    section.label,
                    isOpen,
                    // The all-channels section can't be collapsed.
                    section.key != "\u0000all",
                ),
            )
            if (isOpen) section.filters.forEach { add(MenuRow.Item(it, section.key, true)) }
        }
    }

    /** Open whatever a filter lives under, then return the new rows to render. */
    fun revealInMenu(filter: ChannelFilter): List<MenuRow> {
        // When a filter sits in several sections, only the first one is opened.
        menuSections.value.firstOrNull { filter in it.filters }
            ?.let { if (it.key != "\u0000all") setSectionOpen(it.key, true) }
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

    val filterCounts: StateFlow<Map<ChannelFilter, Int>>

    val playlistCounts: StateFlow<Map<String, Int>>

    val visibleChannels: StateFlow<List<ChannelEntity>>

    val now: StateFlow<Long>

    val upcoming: StateFlow<Map<String, List<ProgramEntity>>>

    val guideStart: StateFlow<Long>

    val guidePrograms: StateFlow<Map<String, List<ProgramEntity>>>

    val current: StateFlow<ChannelEntity?>

    val bannerToken: StateFlow<Int>

    /** The installed app's version. */
    fun getAppVersion(): String = updater.currentVersion

    private val _toast: MutableStateFlow<Toast?>
    val toast: StateFlow<Toast?>

    private var toastId = 0
    /**
     * Ids only grow, so repeating the same text still produces a new Toast.
     */
    fun showToast(text: String) { _toast.value = Toast(++toastId, text) }
    fun clearToast(id: Int) {
        // A newer toast has a higher id, so clearing an older id leaves the newer toast on show.
        if (_toast.value?.id == id) _toast.value = null
    }


    // ── Recording ────────────────────────────────────────────────────────

    internal val recorder: Recorder

    val recordings: StateFlow<List<RecordingEntity>>

    val recordingKeys: StateFlow<Set<String>>

    val recordingChannels: StateFlow<Set<String>>

    /** The folder recordings are saved in. */
    fun getRecordingsFolder(): File = c.recorder.directory()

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

    private val updater: Updater

    private val _update: MutableStateFlow<UpdateState>
    val update: StateFlow<UpdateState>

    private val _updatePrompt: MutableStateFlow<Boolean>
    val updatePrompt: StateFlow<Boolean>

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
            val skipped = c.settings.current().skippedVersion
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
                viewModelScope.launch { c.settings.setSkippedVersion(current.release.version) }
            }
        }
    }

    /**
     * Returns the launched Job; the setting is saved asynchronously.
     */
    fun setAutoUpdateCheck(on: Boolean) =
        viewModelScope.launch { c.settings.setAutoUpdateCheck(on) }
}
