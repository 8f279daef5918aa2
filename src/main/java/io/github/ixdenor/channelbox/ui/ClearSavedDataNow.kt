/*
 * Suspends while the repository clears saved data; call from a coroutine.
 */
package io.github.ixdenor.channelbox.ui

internal suspend fun TvViewModel.clearSavedDataNow() {
    repo.clearSavedData()
}
