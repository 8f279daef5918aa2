/*
 * Wraps pickLibraryTitle as a function of a VodEntity and an optional second VodEntity. A
 * coroutine scope, the view model and six state holders are fixed when it is built.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.ixdenor.channelbox.data.VodEntity

import kotlinx.coroutines.CoroutineScope

class PickLibraryTitle(
    val scope: CoroutineScope,
    val model: TvViewModel,
    val mode: MutableState<*>,
    val playbackTitle: MutableState<*>,
    val pbSubtitle: MutableState<*>,
    val playbackReturn: MutableState<*>,
    val playbackToken: MutableIntState,
    val popup: MutableState<*>
) : (VodEntity, VodEntity?) -> Any? {
    /**
     * otherVod may be null, and both titles are passed on unchecked after the eight bound values.
     */
    override fun invoke(vod: VodEntity, otherVod: VodEntity?): Any? {
        return pickLibraryTitle(
            this.scope,
            this.model,
            this.mode,
            this.playbackTitle,
            this.pbSubtitle,
            this.playbackReturn,
            this.playbackToken,
            this.popup,
            vod,
            otherVod
        );
    }
}
