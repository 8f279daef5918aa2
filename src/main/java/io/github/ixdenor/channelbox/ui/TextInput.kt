package io.github.ixdenor.channelbox.ui

/** A single setting being typed. */
internal data class TextInput(
    val title: String,
    val initial: String,
    val hint: String,
    val numeric: Boolean,
    val onSave: (String) -> Unit,
)
