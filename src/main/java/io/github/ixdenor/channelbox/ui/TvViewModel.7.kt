package io.github.ixdenor.channelbox.ui

import android.app.Application
import android.media.MediaDrm
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import io.github.ixdenor.channelbox.AppContainer
import io.github.ixdenor.channelbox.data.AppSettings
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.NetworkSettings
import io.github.ixdenor.channelbox.data.StorageSettings
import io.github.ixdenor.channelbox.data.StreamSpecs
import io.github.ixdenor.channelbox.data.TvRepository
import io.github.ixdenor.channelbox.data.VodCategory
import io.github.ixdenor.channelbox.data.download
import io.github.ixdenor.channelbox.system.VpnManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch

class TvViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Must be assigned before any member that uses it. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var container: AppContainer
    private lateinit var repo: TvRepository
    /**
     * Set up on first access only, so the failure handler is attached once. By the time it fires,
     * `player` is already initialized, so the lambda can refer to it.
     */
    val player: TvPlayer by lazy {
        container.player.also {
            it.onPlaybackFailure = { specs, headers ->
                viewModelScope.launch { player.playFallback(specs, headers) }
            }
        } }

    lateinit var settings: StateFlow<AppSettings>
        private set
    private lateinit var _current: MutableStateFlow<ChannelEntity?>

    fun setVodCategory(c: Category) = repo.setVodCategory(c)
    fun setSportCategory(c: Category) = repo.setSportCategory(c)
    fun setCategory(c: Category) = repo.setCategory(c)
    fun setShowCategory(c: Category) = repo.setShowCategory(c)
    fun setQuery(v: String) = repo.setQuery(v)
    fun setVodQuery(v: String) = repo.setVodQuery(v)

    fun setIdleClose(seconds: Int): Job = viewModelScope.launch { container.settings.setIdleClose(seconds) }
    fun setGuideDays(days: Int): Job = viewModelScope.launch { container.settings.setGuideDays(days) }

    val maxGuideDays = AppContainer.EPG_RETENTION_DAYS
    /** Named buffer presets. */
    data class BufferPreset(val label: String, val hint: String,
                            val buffer: io.github.ixdenor.channelbox.data.BufferSettings)
    val bufferPresets = listOf(
        BufferPreset("Small", "Low memory · instant zap",
            io.github.ixdenor.channelbox.data.BufferSettings(5, 20, 1)),
        BufferPreset("Balanced", "Recommended",
            io.github.ixdenor.channelbox.data.BufferSettings(15, 50, 3)),
        BufferPreset("Large", "Highest memory · smoothest",
            io.github.ixdenor.channelbox.data.BufferSettings(30, 90, 5)),
    )

    fun savePlayback(s: io.github.ixdenor.channelbox.data.PlaybackSettings) {
        viewModelScope.launch {
            // Runs before the save, so `settings.value` still holds the previous zap mode.
            // Switching modes drops the player's cached state.
            if (s.zapMode != settings.value.playback.zapMode) player.clearCached()
            container.settings.savePlayback(s)
            // A change in buffer sizes is applied only through a relaunch.
            if (s.buffer != settings.value.playback.buffer) { showToast("Relaunching…"); relaunch() }
        }
    }
    fun saveAppearance(a: io.github.ixdenor.channelbox.data.AppearanceSettings) =
        viewModelScope.launch { container.settings.saveAppearance(a) }
    fun saveImageSearch(s: io.github.ixdenor.channelbox.data.ImageSearchSettings) =
        viewModelScope.launch { container.settings.saveImageSearch(s) }

    lateinit var vpnState: StateFlow<VpnManager.State>
        private set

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
    suspend fun fetchText(url: String): String? = container.http.download(url) { body ->
        body.bufferedReader().readText()
    }
    fun saveStorage(st: StorageSettings) =
        viewModelScope.launch { container.settings.saveStorage(st) }

    /** Runs the storage layer's check on the chosen location. */
    suspend fun testStorage(st: StorageSettings): String =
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

    /** Guide channel/icon pairs read from the database. */
    suspend fun guideIconEntries(): List<Pair<String, String>> = repo.guideIconEntries()
    /** How many guide icons the database holds. */
    suspend fun guideIconCount(): Int = repo.guideIconCount()
    /** Drop every stored guide icon. */
    suspend fun clearGuideIcons() = repo.clearGuideIcons()


    // -- VOD --

    fun setShowFilters(f: io.github.ixdenor.channelbox.data.TreeFilters) = repo.setShowFilters(f)
    fun setMovieFilters(f: io.github.ixdenor.channelbox.data.TreeFilters) = repo.setMovieFilters(f)

    lateinit var movieCount: StateFlow<Int>
        private set
    lateinit var showCount: StateFlow<Int>
        private set

    /** Re-reads the library each time the VOD version changes. */
    private fun <T> library(read: suspend () -> T): Flow<T> =
        repo.vodVersion.mapLatest { read() }

    fun vodCategories(kind: String): Flow<List<VodCategory>> = library { repo.vod.categories(kind) }
}
