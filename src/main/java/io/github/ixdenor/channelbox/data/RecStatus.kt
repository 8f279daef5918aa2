package io.github.ixdenor.channelbox.data

// Status values of a recording.
object RecStatus {
    const val SCHEDULED = "scheduled" // armed, not started yet
    const val RECORDING = "recording" // capture in progress
    const val DONE = "done"           // complete
    const val FAILED = "failed"       // failed
    const val CANCELLED = "cancelled" // stopped early
    /**
     * Only scheduled and in-progress recordings count as active. DONE, FAILED and CANCELLED fall
     * outside this set.
     */
    val ACTIVE = setOf(SCHEDULED, RECORDING)
}
