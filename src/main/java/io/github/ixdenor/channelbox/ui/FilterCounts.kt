/*
 * Builds a count for each filter key: all channels, favorites, each group title overall, each
 * group title within its source playlist, and each Source filter passed in.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ChannelEntity
import kotlin.collections.eachCount

// Channel counts per filter.
internal fun filterCounts(filters: List<ChannelFilter>, channels: List<ChannelEntity>, favIds: Set<String>): HashMap<ChannelFilter, Int> {
    // From filters, only Source entries are read; group keys come from the channels themselves, so
    // an empty group gets no entry.
    val out = HashMap<ChannelFilter, Int>()
    out[ChannelFilter.All] = channels.size
    out[ChannelFilter.Favorites] = channels.count { it.id in favIds }
    for ((g, n) in channels.groupingBy { it.groupTitle }.eachCount()) out[ChannelFilter.Group(g)] = n
    // Group counts per source as well.
    for ((k, n) in channels.groupingBy { TvViewModel.playlistOf(it) to it.groupTitle }.eachCount()) {
        out[ChannelFilter.Group(k.second, k.first)] = n
    }
    val bySource = channels.groupingBy { TvViewModel.playlistOf(it) }.eachCount()
    // A Source filter with no matching channels maps to 0 instead of being absent.
    for (f in filters.filterIsInstance<ChannelFilter.Source>()) out[f] = bySource[f.id] ?: 0
    return out
}
