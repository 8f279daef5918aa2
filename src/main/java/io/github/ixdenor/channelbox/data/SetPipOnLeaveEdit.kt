/*
 * Writes the given flag into PIP on the supplied MutablePreferences, replacing any earlier value.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences
import io.github.ixdenor.channelbox.data.SettingsStore.Keys

internal class SetPipOnLeaveEdit(private val on: Boolean) {
    suspend operator fun invoke(p: MutablePreferences) { p[Keys.PIP] = on }
}
