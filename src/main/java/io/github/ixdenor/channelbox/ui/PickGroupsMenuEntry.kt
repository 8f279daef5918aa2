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
    val value0: Int,
    val value1: Int,
    val value2: Int,
    val value3: Int,
    val value4: Int,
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
        // Arguments are positional, so swapping any two of value0 to value4 would still compile
        // but pass the wrong numbers; the call-time value goes last.
        return pickGroupsMenuEntry(
            this.value0,
            this.value1,
            this.value2,
            this.value3,
            this.value4,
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
