/*
 * Writes the given version string into SKIPPED_VERSION on the supplied MutablePreferences,
 * replacing any earlier value.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences
import io.github.ixdenor.channelbox.data.SettingsStore.Keys

internal class SetSkippedVersionEdit(private val version: String) {
    suspend operator fun invoke(p: MutablePreferences) { p[Keys.SKIPPED_VERSION] = version }
}
