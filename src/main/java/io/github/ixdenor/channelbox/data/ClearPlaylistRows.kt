package io.github.ixdenor.channelbox.data

/**
 * Drops the channels, VOD progress and VOD stored for a playlist.
 */
suspend fun TvRepository.clearPlaylistRows(playlistId: String) {
    db.channels().deleteForPlaylist(playlistId)
    db.vod().deleteProgressForPlaylist(playlistId)
    db.vod().deleteForPlaylist(playlistId)
}
