/*
 * Wraps goBack as a function object with no parameters, so it can be stored and called later with
 * no arguments. Every value goBack needs is bound once at construction. Each invoke passes all of
 * them back in declared order and returns goBack's result unchanged. The state holders are kept by
 * reference, so goBack reads the values they hold at call time. The Activity and the view model
 * are held for as long as this object lives.
 */
package io.github.ixdenor.channelbox.ui

import android.app.Activity

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.ixdenor.channelbox.data.AppSettings

/**
 * Each constructor parameter is a public val, so callers can read back any bound holder. This
 * class never reassigns a field or writes to a holder.
 */
class GoBack(
    val model: TvViewModel,
    val multiViewState: MultiViewState,
    val settings: AppSettings,
    val browser: VodBrowser,
    val mode: MutableState<*>,
    val popup: MutableState<*>,
    val textInput: MutableState<*>,
    val multiPicking: MutableState<*>,
    val guideState: GuideState,
    val visible: State<*>,
    val current: State<*>,
    val filter: State<*>,
    val groupsIndex: MutableIntState,
    val groupsLastRow: MutableIntState,
    val groupsOpenedAt: MutableLongState,
    val menuRows: List<*>,
    val pbPosition: MutableLongState,
    val activity: Activity,
    val touchBar: MutableState<*>,
    val playbackReturn: MutableState<*>,
    val optionsReturn: MutableState<*>,
    val digits: MutableState<*>,
    val bannerVisible: MutableState<*>,
    val pbFocus: MutableState<*>,
    val menuChannel: MutableState<*>,
    val menuRecording: MutableState<*>
) : () -> Any? {
    /**
     * Each call reads the fields afresh and makes exactly one goBack call. Invoking twice runs
     * goBack twice with the same holder objects, so any change between calls comes only from the
     * holders' contents.
     */
    override fun invoke(): Any? {
        // Twenty-six positional arguments, twelve of them MutableState<*> and three State<*>; a
        // reordering among same-typed fields compiles but hands goBack the wrong holder, so
        // keep field order.
        return goBack(
            this.model,
            this.multiViewState,
            this.settings,
            this.browser,
            this.mode,
            this.popup,
            this.textInput,
            this.multiPicking,
            this.guideState,
            this.visible,
            this.current,
            this.filter,
            this.groupsIndex,
            this.groupsLastRow,
            this.groupsOpenedAt,
            this.menuRows,
            this.pbPosition,
            this.activity,
            this.touchBar,
            this.playbackReturn,
            this.optionsReturn,
            this.digits,
            this.bannerVisible,
            this.pbFocus,
            this.menuChannel,
            this.menuRecording
        );
    }
}
