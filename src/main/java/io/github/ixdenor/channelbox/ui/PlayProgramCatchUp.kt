package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

/**
 * Channel and program are fixed at construction, so every invoke acts on the same pair; a
 * different pair needs a new instance.
 */
class PlayProgramCatchUp(
    val channel: ChannelEntity,
    val program: ProgramEntity,
    val model: TvViewModel,
    val mode: MutableState<*>,
    val playbackTitle: MutableState<*>,
    val pbSubtitle: MutableState<*>,
    val playbackToken: MutableIntState,
    val playbackReturn: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        // The four MutableState fields share one declared type, so reordering them still compiles;
        // keep this order in step with playProgramCatchUp's parameters.
        return playProgramCatchUp(
            this.channel,
            this.program,
            this.model,
            this.mode,
            this.playbackTitle,
            this.pbSubtitle,
            this.playbackToken,
            this.playbackReturn
        );
    }
}
