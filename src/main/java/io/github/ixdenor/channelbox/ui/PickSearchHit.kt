package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * function is typed (Any?) -> Any? and forwarded untouched as the first argument; any checking of
 * its input or result is left to pickSearchHit.
 */
class PickSearchHit(
    val function: (Any?) -> Any?,
    val nowState: State<*>,
    val model: TvViewModel,
    val mode: MutableState<*>,
    val playbackTitle: MutableState<*>,
    val pbSubtitle: MutableState<*>,
    val playbackReturn: MutableState<*>,
    val touchBar: MutableState<*>,
    val playbackToken: MutableIntState,
    val menuChannel: MutableState<*>,
    val menuProgram: MutableState<*>
) : (TvViewModel.GuideHit) -> Any? {
    /**
     * The GuideHit is supplied per call and passed last; the seven MutableState fields are
     * positional and share one type, so keep their order.
     */
    override fun invoke(hit: TvViewModel.GuideHit): Any? {
        return pickSearchHit(
            this.function,
            this.nowState,
            this.model,
            this.mode,
            this.playbackTitle,
            this.pbSubtitle,
            this.playbackReturn,
            this.touchBar,
            this.playbackToken,
            this.menuChannel,
            this.menuProgram,
            hit
        );
    }
}
