/*
 * Emits current wall-clock millis at once, then every 15 seconds until cancelled.
 */
package io.github.ixdenor.channelbox.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Long>.emitNowEvery15Seconds() {
    while (true) {
        emit(System.currentTimeMillis())
        delay(15_000)
    }
}
