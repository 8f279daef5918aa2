package io.github.ixdenor.channelbox.ui

import android.app.Activity

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.ixdenor.channelbox.data.AppSettings

/**
 * Holds the Activity and every state holder for as long as this object is reachable; all fields
 * are val, so capturing something else means building a new instance.
 */
class GoBack(
    val model: TvViewModel,
    val multiViewState: MultiViewState,
    val settings: AppSettings,
    val browser: VodBrowser,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val mutableState3: MutableState<*>,
    val mutableState4: MutableState<*>,
    val guideState: GuideState,
    val state: State<*>,
    val state2: State<*>,
    val state3: State<*>,
    val intState: MutableIntState,
    val intState2: MutableIntState,
    val longState: MutableLongState,
    val list: List<*>,
    val longState2: MutableLongState,
    val activity: Activity,
    val mutableState5: MutableState<*>,
    val mutableState6: MutableState<*>,
    val mutableState7: MutableState<*>,
    val mutableState8: MutableState<*>,
    val mutableState9: MutableState<*>,
    val mutableState10: MutableState<*>,
    val mutableState11: MutableState<*>,
    val mutableState12: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        // Twenty-six positional arguments, twelve of them MutableState<*> and three State<*>; a
        // reordering among same-typed fields compiles but hands goBack the wrong holder, so
        // keep field order.
        return goBack(
            this.model,
            this.multiViewState,
            this.settings,
            this.browser,
            this.mutableState,
            this.mutableState2,
            this.mutableState3,
            this.mutableState4,
            this.guideState,
            this.state,
            this.state2,
            this.state3,
            this.intState,
            this.intState2,
            this.longState,
            this.list,
            this.longState2,
            this.activity,
            this.mutableState5,
            this.mutableState6,
            this.mutableState7,
            this.mutableState8,
            this.mutableState9,
            this.mutableState10,
            this.mutableState11,
            this.mutableState12
        );
    }
}
