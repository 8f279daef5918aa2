/*
 * Rows of a menu list: either a section header, optionally collapsible, or an item carrying a
 * channel filter, its section and indentation.
 */
package io.github.ixdenor.channelbox.ui

sealed interface MenuRow {
    data class Header(
        val key: String,
        val label: String,
        val open: Boolean,
        val collapsible: Boolean,
    ) : MenuRow

    data class Item(val filter: ChannelFilter, val section: String, val indented: Boolean) : MenuRow
}
