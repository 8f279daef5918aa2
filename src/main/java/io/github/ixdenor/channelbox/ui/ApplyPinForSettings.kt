/*
 * Forwards the on flag unchanged to the container's settings object.
 */
package io.github.ixdenor.channelbox.ui

internal suspend fun TvViewModel.applyPinForSettings(on: Boolean) {
        container.settings.setPinForSettings(on)
    }
