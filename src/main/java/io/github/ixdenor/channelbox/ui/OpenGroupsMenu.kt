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
    val filter: State<*>,
    val groupsIndex: MutableIntState,
    val groupsLastRow: MutableIntState,
    val groupsOpenedAt: MutableLongState,
    val mode: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return openGroupsMenu(this.model, this.filter, this.groupsIndex, this.groupsLastRow, this.groupsOpenedAt, this.mode)
    }
}
