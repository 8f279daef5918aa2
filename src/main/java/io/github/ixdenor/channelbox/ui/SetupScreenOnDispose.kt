package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.DisposableEffectResult
import io.github.ixdenor.channelbox.system.PhoneLink

/** Stops the phone link when the setup screen leaves composition. */
internal class SetupScreenOnDispose(
    private val link: PhoneLink,
) : DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition or its keys change.
     */
    override fun dispose() = link.stop()
}
