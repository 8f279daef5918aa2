/*
 * Lazily groups channels by their playlist, for Grouping operations such as eachCount.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ChannelEntity

class PlaylistCountsGrouping(private val source: Iterable<ChannelEntity>) : Grouping<ChannelEntity, String> {
    override fun sourceIterator(): Iterator<ChannelEntity> = source.iterator()
    override fun keyOf(element: ChannelEntity): String = TvViewModel.playlistOf(element)
}
