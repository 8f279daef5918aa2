/*
 * States a refresh moves through, carrying counts on success and a message while running or on
 * failure.
 */
package io.github.ixdenor.channelbox.data

sealed interface RefreshState {
    data object Idle : RefreshState
    data class Running(val message: String, val background: Boolean = false) : RefreshState
    data class Done(val channels: Int, val programmes: Int) : RefreshState
    data class Failed(val message: String) : RefreshState
}
