package io.github.ixdenor.channelbox.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Waits briefly, then requests focus, ignoring any failure to do so. */
internal suspend fun FocusRequester.requestFocusOnAppear() {
    delay(60)
    // A requester that isn't attached yet throws; that failure is dropped, not retried.
    runCatching { requestFocus() }
}
