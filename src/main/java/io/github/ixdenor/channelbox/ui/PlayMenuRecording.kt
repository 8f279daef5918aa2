package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.ixdenor.channelbox.data.RecordingEntity

import kotlinx.coroutines.CoroutineScope

/**
 * The recording is bound at construction, so every call works on that same recording; it is
 * forwarded first, ahead of the scope.
 */
class PlayMenuRecording(
    val recording: RecordingEntity,
    val scope: CoroutineScope,
    val model: TvViewModel,
    val mutableState: MutableState<*>,
    val mutableState2: MutableState<*>,
    val mutableState3: MutableState<*>,
    val intState: MutableIntState,
    val mutableState4: MutableState<*>,
    val mutableState5: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        // The five MutableState fields share a type; keep their order identical to playMenuRecording's
        // parameters, or values land in the wrong slots silently.
        return playMenuRecording(
            this.recording,
            this.scope,
            this.model,
            this.mutableState,
            this.mutableState2,
            this.mutableState3,
            this.intState,
            this.mutableState4,
            this.mutableState5
        );
    }
}
