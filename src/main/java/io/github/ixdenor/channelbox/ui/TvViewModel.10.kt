package io.github.ixdenor.channelbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixdenor.channelbox.AppContainer
import io.github.ixdenor.channelbox.data.AppSettings
import io.github.ixdenor.channelbox.data.BackAction
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.SettingsStore
import io.github.ixdenor.channelbox.data.TvRepository
import io.github.ixdenor.channelbox.system.RefreshWorker
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class TvViewModel(
    application: Application,
    internal val c: AppContainer,
    internal val repo: TvRepository,
    val settings: StateFlow<AppSettings>,
) : AndroidViewModel(application) {

    fun setPlaylistEnabled(id: String, on: Boolean) = reload { c.settings.setPlaylistEnabled(id, on) }

    fun movePlaylist(id: String, delta: Int) = reload { c.settings.movePlaylist(id, delta) }

    /** Refreshes the sources and, if the refresh reports true, makes sure playback is running. */
    internal suspend fun reloadAfterSourceChange() {
        val channelsReady: suspend () -> Unit = {
            withContext(Dispatchers.Main) { ensurePlaying() }
        }
        // The callback runs ensurePlaying on the main thread whenever refresh invokes it. When
        // refresh returns false, the final call below is skipped.
        if (!repo.refresh(channelsReady)) return
        ensurePlaying()
    }

    fun setStartOnBoot(on: Boolean) = viewModelScope.launch { c.settings.setStartOnBoot(on) }

    fun setStartOnWake(on: Boolean) = viewModelScope.launch { c.settings.setStartOnWake(on) }

    fun setInvertChannelKeys(on: Boolean) = viewModelScope.launch { c.settings.setInvertChannelKeys(on) }

    fun setCaptionsByDefault(on: Boolean) = viewModelScope.launch { c.settings.setCaptionsByDefault(on) }

    fun setBackAction(action: BackAction) = viewModelScope.launch { c.settings.setBackAction(action) }

    /** Saves the refresh interval and reschedules the background refresh for [hours]. */
    fun setRefreshHours(hours: Int) = viewModelScope.launch {
        c.settings.setRefreshHours(hours)
        RefreshWorker.schedule(getApplication<Application>(), hours)
    }

    /** Steps to the next preset refresh interval, wrapping around to the first one. */
    fun cycleRefreshHours(currentHours: Int) = viewModelScope.launch {
        val i = SettingsStore.REFRESH_PRESETS.indexOf(currentHours)
        // A value that is not a preset (index -1) or the last preset wraps to the first preset.
        val next = if (i < 0 || i == SettingsStore.REFRESH_PRESETS.size - 1) {
            SettingsStore.REFRESH_PRESETS.first()
        } else {
            SettingsStore.REFRESH_PRESETS[i + 1]
        }
        c.settings.setRefreshHours(next)
        // This also reschedules the background refresh for the new interval.
        setRefreshHours(next)
    }

    companion object {
        fun vodKey(kind: String, category: String) = "vod:$kind:$category"
        fun recordingKey(channelId: String, programStart: Long) = "$channelId@$programStart"
        /** Floor a timestamp to the start of its 30-minute slot. */
        fun roundDown(time: Long) = time - time.mod(30 * 60_000L)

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
    }
}
