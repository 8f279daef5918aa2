/*
 * Turns playOrTuneRecording into a callback of one RecordingEntity. The scope, view model and six
 * state holders are bound when it is built, and the recording given at call time is appended as
 * the last argument.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.ixdenor.channelbox.data.RecordingEntity

import kotlinx.coroutines.CoroutineScope

/**
 * The recording is not a field, so one instance can be reused for any number of recordings while
 * keeping the same scope and holders.
 */
class PlayOrTuneRecording(
    val scope: CoroutineScope,
    val model: TvViewModel,
    val mode: MutableState<*>,
    val playbackTitle: MutableState<*>,
    val pbSubtitle: MutableState<*>,
    val playbackToken: MutableIntState,
    val playbackReturn: MutableState<*>,
    val menuRecording: MutableState<*>
) : (RecordingEntity) -> Any? {
    override fun invoke(recording: RecordingEntity): Any? {
        // Whatever playOrTuneRecording returns is passed back unchanged, which is why invoke returns
        // Any?.
        return playOrTuneRecording(
            this.scope,
            this.model,
            this.mode,
            this.playbackTitle,
            this.pbSubtitle,
            this.playbackToken,
            this.playbackReturn,
            this.menuRecording,
            recording
        );
    }
}
