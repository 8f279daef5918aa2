/*
 * Stores the guide day count unchanged, with no clamping or range check here.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeGuideDays(days: Int) {
    this[SettingsStore.Keys.GUIDE_DAYS] = days
}
