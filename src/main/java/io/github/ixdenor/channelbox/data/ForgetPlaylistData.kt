package io.github.ixdenor.channelbox.data

/**
 * Drops the channels, VOD progress and VOD stored for a playlist.
 */
suspend fun TvRepository.forgetPlaylistData(playlistId: String) {
    db.channels().deleteForPlaylist(playlistId)
    db.vod().deleteProgressForPlaylist(playlistId)
    db.vod().deleteForPlaylist(playlistId)
}
