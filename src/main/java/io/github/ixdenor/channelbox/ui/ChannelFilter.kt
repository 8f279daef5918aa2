package io.github.ixdenor.channelbox.ui

/** A filter applied to the channel list. */
sealed interface ChannelFilter {
  val label: String

  data object All : ChannelFilter {
    override val label = "All channels"
  }

  data object Favorites : ChannelFilter {
    override val label = "Favourites"
  }

  /** A single source to narrow by. */
  data class Source(val id: String, val name: String) : ChannelFilter {
    override val label = name
  }

  /** A category. `playlistId == null` means "across every list". */
  data class Group(val name: String, val playlistId: String? = null) : ChannelFilter {
    /**
     * name keeps the raw value, including UNGROUPED, for matching. Only the shown label is
     * renamed.
     */
    override val label = if (name == UNGROUPED) "Other channels" else name
  }

  companion object {
    /** Group name for channels with no declared group. */
    const val UNGROUPED = "Uncategorized"
  }
}
