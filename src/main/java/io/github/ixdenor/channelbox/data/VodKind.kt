package io.github.ixdenor.channelbox.data

object VodKind {
    const val EPISODE = "episode"
    const val MOVIE = "movie"
    /** A series as a selectable show row (not playable on its own). */
    const val SERIES = "series"
}
