/*
 * Stores the auto-update-check flag as a boolean in the edited preferences.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeAutoUpdateCheck(on: Boolean) {
    this[SettingsStore.Keys.AUTO_UPDATE] = on
}
