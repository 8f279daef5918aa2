package io.github.ixdenor.channelbox.ui

/** A labelled action button in a dialog. */
data class DialogAction(val label: String, val onClick: () -> Unit)
