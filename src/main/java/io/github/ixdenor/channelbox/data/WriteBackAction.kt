/*
 * Stores the back action as its enum constant name, so a renamed constant no longer matches
 * strings saved earlier.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeBackAction(action: BackAction) {
    this[SettingsStore.Keys.BACK_ACTION] = action.name
}
