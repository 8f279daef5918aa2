package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.ixdenor.channelbox.data.VodEntity

import kotlinx.coroutines.CoroutineScope

/**
 * Built once with scope, model and states; each call supplies the two VodEntity values.
 */
class PickLibraryTitle(
    val scope: CoroutineScope,
    val model: TvViewModel,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val mutableState3: MutableState<*>,
    val mutableState4: MutableState<*>,
    val intState: MutableIntState,
    val mutableState5: MutableState<*>
) : (VodEntity, VodEntity?) -> Any? {
    override fun invoke(vod: VodEntity, otherVod: VodEntity?): Any? {
        // vod and otherVod share a type, so swapping them would compile; they go in the order
        // invoke receives them, after the captured fields.
        return pickLibraryTitle(
            this.scope,
            this.model,
            this.mutableState,
            this.mutableState2,
            this.mutableState3,
            this.mutableState4,
            this.intState,
            this.mutableState5,
            vod,
            otherVod
        );
    }
}
