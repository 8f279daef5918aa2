/*
 * Stores the idle-close time in seconds, unchanged, as an integer preference.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeIdleClose(seconds: Int) {
    this[SettingsStore.Keys.IDLE_CLOSE] = seconds
}
