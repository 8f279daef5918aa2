package io.github.ixdenor.channelbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity
import io.github.ixdenor.channelbox.data.ReleaseInfo
import kotlinx.coroutines.flow.StateFlow

class TvViewModel(app: Application) : AndroidViewModel(app) {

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

    val filters: StateFlow<List<ChannelFilter>>

    private val toast: StateFlow<Toast?>

    private val shift: StateFlow<LiveShift>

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
