/*
 * Stores the last channel identifier exactly as given, without trimming.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeLastChannel(id: String) {
    this[SettingsStore.Keys.LAST_CHANNEL] = id
}
