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
    val mode: MutableState<*>,
    val playbackTitle: MutableState<*>,
    val pbSubtitle: MutableState<*>,
    val playbackToken: MutableIntState,
    val playbackReturn: MutableState<*>,
    val menuRecording: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        // The five MutableState fields share a type; keep their order identical to playMenuRecording's
        // parameters, or values land in the wrong slots silently.
        return playMenuRecording(
            this.recording,
            this.scope,
            this.model,
            this.mode,
            this.playbackTitle,
            this.pbSubtitle,
            this.playbackToken,
            this.playbackReturn,
            this.menuRecording
        );
    }
}
