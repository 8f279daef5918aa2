package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.MutableState
import io.github.ixdenor.channelbox.data.ChannelEntity

/** A channel's options: rename it, give it a number, hide or lock it. */
internal fun channelMenu(
    channel: ChannelEntity,
    vm: TvViewModel,
    popup: MutableState<Popup?>,
    textInput: MutableState<TextInput?>,
): Popup {
    val locked = vm.overrides.value[TvViewModel.channelKey(channel.id)]?.locked == true
    fun action(label: String, run: () -> Unit) = DialogAction(label) { popup.value = null; run() }
    return Popup(channel.name, "Channel ${channel.number}", listOf(
        action("Rename") {
            textInput.value = TextInput("Rename ${channel.name}", channel.name, "Leave empty for the playlist's name", false) {
                vm.renameChannel(channel, it)
            }
        },
        action("Set number") {
            textInput.value = TextInput("Number of ${channel.name}", channel.number.toString(), "Leave empty for the playlist's number", true) {
                vm.setChannelNumber(channel, it.toIntOrNull())
            }
        },
        action("Hide") { vm.setChannelHidden(channel, true) },
        action(if (locked) "Unlock" else "Lock") { vm.setChannelLocked(channel, !locked) },
        action("Close") {},
    ))
}

/** A group's options in the groups menu: rename, move up or down, hide or lock it. */
internal fun groupMenu(
    group: ChannelFilter.Group,
    vm: TvViewModel,
    popup: MutableState<Popup?>,
    textInput: MutableState<TextInput?>,
): Popup {
    val locked = vm.isGroupLocked(group.name)
    fun action(label: String, run: () -> Unit) = DialogAction(label) { popup.value = null; run() }
    return Popup(group.label, null, listOf(
        action("Rename") {
            textInput.value = TextInput("Rename ${group.label}", group.label, "Leave empty for the playlist's name", false) {
                vm.renameGroup(group.name, it)
            }
        },
        action("Move up") { vm.moveGroup(group.name, -1) },
        action("Move down") { vm.moveGroup(group.name, 1) },
        action("Hide") { vm.setGroupHidden(group.name, true) },
        action(if (locked) "Unlock" else "Lock") { vm.setGroupLocked(group.name, !locked) },
        action("Close") {},
    ))
}
