package io.github.ixdenor.channelbox.data

/** Id for a movie or episode row, built from its playlist and stream URL. */
fun vodId(playlistId: String, url: String) = "$playlistId|$url"
