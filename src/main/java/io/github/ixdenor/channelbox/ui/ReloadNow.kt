package io.github.ixdenor.channelbox.ui

/**
 * Runs a suspending change, then reloads because sources changed.
 */
internal suspend fun TvViewModel.reloadNow(change: suspend () -> Unit) {
    change()
    reloadAfterSourceChange()
}
