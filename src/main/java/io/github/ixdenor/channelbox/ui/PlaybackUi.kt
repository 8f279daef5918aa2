package io.github.ixdenor.channelbox.ui

/** What the overlay needs to draw. */
data class PlaybackUi(
    val title: String,
    /** Secondary line under the title, or null when there is none. */
    val subtitle: String? = null,
    val position: Long,
    val duration: Long,
    val buffered: Long,
    val playing: Boolean,
    val buffering: Boolean,
    /** Playback reached the end. */
    val ended: Boolean,
    val skipped: Long = 0L,
)
