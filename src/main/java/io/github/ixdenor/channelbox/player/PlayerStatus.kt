/*
 * Player state as a closed set: three stateless phases plus an error carrying a message.
 */
package io.github.ixdenor.channelbox.player

sealed interface PlayerStatus {
    data object Idle : PlayerStatus
    data object Buffering : PlayerStatus
    data object Playing : PlayerStatus
    data class Error(val message: String) : PlayerStatus
}
