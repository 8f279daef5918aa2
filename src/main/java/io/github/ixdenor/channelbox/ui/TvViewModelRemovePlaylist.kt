package io.github.ixdenor.channelbox.ui

private suspend fun TvViewModel.removePlaylist(id: String) {
    // The settings entry is removed before the repository forgets the playlist's data.
    c.settings.removePlaylist(id)
    repo.forgetPlaylist(id)
}
