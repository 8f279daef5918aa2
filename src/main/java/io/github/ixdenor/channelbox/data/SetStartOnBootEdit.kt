/*
 * Writes the given flag into START_ON_BOOT on the supplied MutablePreferences, replacing any
 * earlier value.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences
import io.github.ixdenor.channelbox.data.SettingsStore.Keys

internal class SetStartOnBootEdit(private val on: Boolean) {
    suspend operator fun invoke(p: MutablePreferences) { p[Keys.START_ON_BOOT] = on }
}
