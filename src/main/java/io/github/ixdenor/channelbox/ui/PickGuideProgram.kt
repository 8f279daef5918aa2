/*
 * Binds the view model and seven state holders so that a callback taking a channel and a program
 * can run pickGuideProgram with all ten values.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

class PickGuideProgram(
    val model: TvViewModel,
    val mode: MutableState<*>,
    val playbackTitle: MutableState<*>,
    val pbSubtitle: MutableState<*>,
    val playbackReturn: MutableState<*>,
    val playbackToken: MutableIntState,
    val menuChannel: MutableState<*>,
    val menuProgram: MutableState<*>
) : (ChannelEntity, ProgramEntity) -> Any? {
    /**
     * The caller's channel and program follow the eight bound values, in that order, and
     * pickGuideProgram's result is returned unchanged.
     */
    override fun invoke(channel: ChannelEntity, program: ProgramEntity): Any? {
        return pickGuideProgram(
            this.model,
            this.mode,
            this.playbackTitle,
            this.pbSubtitle,
            this.playbackReturn,
            this.playbackToken,
            this.menuChannel,
            this.menuProgram,
            channel,
            program
        );
    }
}
