package io.github.ixdenor.channelbox.ui

private suspend fun TvViewModel.refreshNow() {
}
