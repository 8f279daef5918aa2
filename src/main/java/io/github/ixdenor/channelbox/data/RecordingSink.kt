package io.github.ixdenor.channelbox.data

import java.io.OutputStream

/**
 * Destination for a recording's bytes, written through [output] and
 * identified by [location].
 */
interface RecordingSink {
    val output: OutputStream
    val location: String

    suspend fun finish(): String
}
