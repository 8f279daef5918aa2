/*
 * Writes the given hours into REFRESH_HOURS on the supplied MutablePreferences, replacing any
 * earlier value.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences
import io.github.ixdenor.channelbox.data.SettingsStore.Keys

internal class SetRefreshHoursEdit(private val hours: Int) {
    suspend operator fun invoke(p: MutablePreferences) { p[Keys.REFRESH_HOURS] = hours }
}
