/*
 * Adapts pickGroupsMenuEntry to a function of one Int. Sixteen values fixed at construction are
 * forwarded, followed by the Int given to each call. The five Int fields are plain numbers frozen
 * when the object is built. The holders are references whose contents pickGroupsMenuEntry reads
 * when called.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.ixdenor.channelbox.data.AppSettings

class PickGroupsMenuEntry(
    val rowCount: Int,
    val tileMovies: Int,
    val tileShows: Int,
    val tileSearch: Int,
    val tileLive: Int,
    val menuRows: List<*>,
    val model: TvViewModel,
    val guideState: GuideState,
    val browser: VodBrowser,
    val mode: MutableState<*>,
    val multiViewState: MultiViewState,
    val current: State<*>,
    val groupsIndex: MutableIntState,
    val multiPicking: MutableState<*>,
    val listIndex: MutableIntState,
    val settings: AppSettings
) : (Int) -> Any? {
    /**
     * Only value varies between calls. For example, invoke(2) calls pickGroupsMenuEntry(rowCount,
     * tileMovies, …, settings, 2), and the result is returned as is.
     */
    override fun invoke(value: Int): Any? {
        // Arguments are positional, so swapping any two of rowCount to tileLive would still compile
        // but pass the wrong numbers; the call-time value goes last.
        return pickGroupsMenuEntry(
            this.rowCount,
            this.tileMovies,
            this.tileShows,
            this.tileSearch,
            this.tileLive,
            this.menuRows,
            this.model,
            this.guideState,
            this.browser,
            this.mode,
            this.multiViewState,
            this.current,
            this.groupsIndex,
            this.multiPicking,
            this.listIndex,
            this.settings,
            value
        );
    }
}
