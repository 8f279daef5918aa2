package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.ixdenor.channelbox.data.AppSettings

/**
 * The five Int values and the list are fixed at construction; only the Int given to invoke changes
 * between calls.
 */
class PickGroupsMenuEntry(
    val rowCount: Int,
    val tileMovies: Int,
    val tileShows: Int,
    val tileSearch: Int,
    val tileLive: Int,
    val list: List<*>,
    val model: TvViewModel,
    val guideState: GuideState,
    val browser: VodBrowser,
    val mutableState: MutableState<*>,
    val multiViewState: MultiViewState,
    val state: State<*>,
    val intState2: MutableIntState,
    val mutableState2: MutableState<*>,
    val intState3: MutableIntState,
    val settings: AppSettings
) : (Int) -> Any? {
    override fun invoke(value: Int): Any? {
        // Arguments are positional, so swapping any two of rowCount to tileLive would still compile
        // but pass the wrong numbers; the call-time value goes last.
        return pickGroupsMenuEntry(
            this.rowCount,
            this.tileMovies,
            this.tileShows,
            this.tileSearch,
            this.tileLive,
            this.list,
            this.model,
            this.guideState,
            this.browser,
            this.mutableState,
            this.multiViewState,
            this.state,
            this.intState2,
            this.mutableState2,
            this.intState3,
            this.settings,
            value
        );
    }
}
