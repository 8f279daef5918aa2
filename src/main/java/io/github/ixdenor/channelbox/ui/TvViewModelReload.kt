package io.github.ixdenor.channelbox.ui

private suspend fun TvViewModel.reload(change: suspend () -> Unit) {
    // The change finishes before the reload, so the reload sees the new source.
    change()
    reloadAfterSourceChange()
}
