/*
 * Stores the last refresh time as a Long, exactly as passed in.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeLastRefresh(time: Long) {
    this[SettingsStore.Keys.LAST_REFRESH] = time
}
