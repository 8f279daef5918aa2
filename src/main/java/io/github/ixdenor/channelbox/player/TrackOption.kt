package io.github.ixdenor.channelbox.player

import androidx.media3.common.Tracks

/** A selectable track: its label, Media3 group and index within it, and whether it is selected. */
data class TrackOption(
    val label: String,
    val group: Tracks.Group?,
    val index: Int,
    val selected: Boolean,
)
