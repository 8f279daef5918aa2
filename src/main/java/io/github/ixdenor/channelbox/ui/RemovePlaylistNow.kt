package io.github.ixdenor.channelbox.ui

/**
 * Removes a playlist from settings, then forgets its repository data.
 */
internal suspend fun TvViewModel.removePlaylistNow(id: String) {
    container.settings.removePlaylist(id)
    repo.forgetPlaylist(id)
}
