/*
 * Zero-argument click handler that passes one stored RecordingEntity to onPlay when invoked.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.RecordingEntity

internal class RecordingPlayAction(
    private val onPlay: (RecordingEntity) -> Unit,
    private val entity: RecordingEntity,
) : () -> Unit {
    override fun invoke() {
        onPlay(entity)
    }
}
