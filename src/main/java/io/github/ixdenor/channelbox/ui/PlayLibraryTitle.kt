/*
 * Packages one play request as a function with no arguments. The titles, start position, view
 * model and UI holders are bound up front and handed to playLibraryTitle in that order on every
 * call.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.ixdenor.channelbox.data.VodEntity

/**
 * Both VodEntity values and startAt are fixed at construction, so repeated invokes always
 * forward the same three.
 */
class PlayLibraryTitle(
    val vod: VodEntity,
    val otherVod: VodEntity?,
    val startAt: Long,
    val model: TvViewModel,
    val mode: MutableState<*>,
    val playbackTitle: MutableState<*>,
    val pbSubtitle: MutableState<*>,
    val playbackReturn: MutableState<*>,
    val playbackToken: MutableIntState,
    val popup: MutableState<*>
) : () -> Any? {
    /**
     * startAt, a Long, goes third, between otherVod and model, and whatever playLibraryTitle
     * returns is passed back.
     */
    override fun invoke(): Any? {
        return playLibraryTitle(
            this.vod,
            this.otherVod,
            this.startAt,
            this.model,
            this.mode,
            this.playbackTitle,
            this.pbSubtitle,
            this.playbackReturn,
            this.playbackToken,
            this.popup
        );
    }
}
