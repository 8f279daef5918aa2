/*
 * Stores the captions-by-default flag as a boolean in the edited preferences.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeCaptionsByDefault(on: Boolean) {
    this[SettingsStore.Keys.CAPTIONS_DEFAULT] = on
}
