package io.github.ixdenor.channelbox.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Records the time of every pointer event, observed in the Initial pass
 *  without consuming it. */
internal suspend fun AwaitPointerEventScope.watchLastInput(
    lastInput: MutableLongState,
) {
    // Runs until the pointer-input coroutine is cancelled.
    while (true) {
        // The Initial pass runs before children, so events they consume still update the time.
        awaitPointerEvent(PointerEventPass.Initial)
        lastInput.longValue = SystemClock.uptimeMillis()
    }
}
