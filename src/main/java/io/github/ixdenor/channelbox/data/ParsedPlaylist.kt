/*
 * Groups the channel entries with the EPG URLs, kept as two separate lists.
 */
package io.github.ixdenor.channelbox.data

data class ParsedPlaylist(
  val channels: List<ParsedChannel>,
  val epgUrls: List<String>,
)
