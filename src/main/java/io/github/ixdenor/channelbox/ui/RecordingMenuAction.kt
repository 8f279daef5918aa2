/*
 * Zero-argument click handler that passes one stored RecordingEntity to onMenu when invoked.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.RecordingEntity

internal class RecordingMenuAction(
    private val onMenu: (RecordingEntity) -> Unit,
    private val entity: RecordingEntity,
) : () -> Unit {
    override fun invoke() {
        onMenu(entity)
    }
}
