package io.github.ixdenor.channelbox.data

/**
 * Deletes all saved channels, programs and VOD. Passing no playlist ids to keep
 * removes the VOD of every playlist.
 */
suspend fun TvRepository.clearSavedTables() {
    db.channels().clear()
    db.programs().clear()
    db.vod().deleteOtherPlaylists(emptyList())
}
