package io.github.ixdenor.channelbox.ui

/**
 * Tracks the state of the D-pad centre key so a short press and a long
 * press can take different actions.
 */
internal class OkKeyTracker {
    /** Whether an OK press is currently held. */
    var armed: Boolean = false

    /** Whether that press already produced a long-press action. */
    var longFired: Boolean = false
}
