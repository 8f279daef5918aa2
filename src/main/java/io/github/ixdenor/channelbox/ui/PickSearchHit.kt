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
    val state: State<*>,
    val model: TvViewModel,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val mutableState3: MutableState<*>,
    val mutableState4: MutableState<*>,
    val mutableState5: MutableState<*>,
    val intState: MutableIntState,
    val mutableState6: MutableState<*>,
    val mutableState7: MutableState<*>
) : (TvViewModel.GuideHit) -> Any? {
    /**
     * The GuideHit is supplied per call and passed last; the seven MutableState fields are
     * positional and share one type, so keep their order.
     */
    override fun invoke(hit: TvViewModel.GuideHit): Any? {
        return pickSearchHit(
            this.function,
            this.state,
            this.model,
            this.mutableState,
            this.mutableState2,
            this.mutableState3,
            this.mutableState4,
            this.mutableState5,
            this.intState,
            this.mutableState6,
            this.mutableState7,
            hit
        );
    }
}
