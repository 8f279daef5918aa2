package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * State holders are kept by reference, so startMultiView reads their current values when invoked;
 * multiViewState is always forwarded first.
 */
class StartMultiView(
    val multiViewState: MultiViewState,
    val model: TvViewModel,
    val current: State<*>,
    val multiPickIndex: MutableIntState,
    val mode: MutableState<*>,
    val multiPicking: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return startMultiView(
            this.multiViewState,
            this.model,
            this.current,
            this.multiPickIndex,
            this.mode,
            this.multiPicking
        );
    }
}
