package io.github.ixdenor.channelbox.ui

/** A dialog: a title, an optional subtitle, and its actions. */
internal data class Popup(val title: String, val subtitle: String?, val actions: List<DialogAction>)
