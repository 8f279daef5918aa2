package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.ixdenor.channelbox.data.RecordingEntity

import kotlinx.coroutines.CoroutineScope

/**
 * Scope, model and states are fixed at construction; only the recording is supplied per call, and
 * it is passed last.
 */
class PlayOrTuneRecording(
    val scope: CoroutineScope,
    val model: TvViewModel,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val mutableState3: MutableState<*>,
    val intState: MutableIntState,
    val mutableState4: MutableState<*>,
    val mutableState5: MutableState<*>
) : (RecordingEntity) -> Any? {
    override fun invoke(recording: RecordingEntity): Any? {
        // Whatever playOrTuneRecording returns is passed back unchanged, which is why invoke returns
        // Any?.
        return playOrTuneRecording(
            this.scope,
            this.model,
            this.mutableState,
            this.mutableState2,
            this.mutableState3,
            this.intState,
            this.mutableState4,
            this.mutableState5,
            recording
        );
    }
}
