package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

/**
 * Channel and program arrive per call instead of being captured; everything else is fixed when
 * this object is built.
 */
class PickGuideProgram(
    val model: TvViewModel,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val mutableState3: MutableState<*>,
    val mutableState4: MutableState<*>,
    val intState: MutableIntState,
    val mutableState5: MutableState<*>,
    val mutableState6: MutableState<*>
) : (ChannelEntity, ProgramEntity) -> Any? {
    override fun invoke(channel: ChannelEntity, program: ProgramEntity): Any? {
        // The call-time pair goes last, channel before program, after six MutableState fields
        // whose shared type lets a misordering compile unnoticed.
        return pickGuideProgram(
            this.model,
            this.mutableState,
            this.mutableState2,
            this.mutableState3,
            this.mutableState4,
            this.intState,
            this.mutableState5,
            this.mutableState6,
            channel,
            program
        );
    }
}
