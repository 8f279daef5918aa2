package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Captures the model and five state holders by reference, so openGroupsMenu sees the values they
 * hold when invoked, not when this was built.
 */
class OpenGroupsMenu(
    val model: TvViewModel,
    val state: State<*>,
    val intState: MutableIntState,
    val intState2: MutableIntState,
    val longState: MutableLongState,
    val mutableState: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return openGroupsMenu(this.model, this.state, this.intState, this.intState2, this.longState, this.mutableState);
    }
}
