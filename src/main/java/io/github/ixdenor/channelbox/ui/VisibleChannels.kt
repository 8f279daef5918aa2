package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ChannelEntity

internal fun visibleChannels(
  list: List<ChannelEntity>,
  favorites: Set<String>,
  filter: ChannelFilter,
): List<ChannelEntity> =
  when (filter) {
    ChannelFilter.All -> list
    // Favorites match by channel id, keeping the order of list; unknown ids are ignored.
    ChannelFilter.Favorites -> list.filter { it.id in favorites }
    // A group without a playlist id matches that group title in every playlist.
    is ChannelFilter.Group ->
      list.filter {
        it.groupTitle == filter.name &&
          (filter.playlistId == null || TvViewModel.playlistOf(it) == filter.playlistId)
      }
    is ChannelFilter.Source -> list.filter { TvViewModel.playlistOf(it) == filter.id }
  }
