/*
 * Stores the invert-channel-keys flag as a boolean in the edited preferences.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeInvertChannelKeys(on: Boolean) {
    this[SettingsStore.Keys.INVERT_KEYS] = on
}
