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
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val mutableState3: MutableState<*>,
    val intState: MutableIntState,
    val mutableState4: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        // The four MutableState fields share one declared type, so reordering them still compiles;
        // keep this order in step with playProgramCatchUp's parameters.
        return playProgramCatchUp(
            this.channel,
            this.program,
            this.model,
            this.mutableState,
            this.mutableState2,
            this.mutableState3,
            this.intState,
            this.mutableState4
        );
    }
}
