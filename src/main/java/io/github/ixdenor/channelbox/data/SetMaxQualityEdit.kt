/*
 * Writes the given height into MAX_QUALITY on the supplied MutablePreferences, replacing any
 * earlier value.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences
import io.github.ixdenor.channelbox.data.SettingsStore.Keys

internal class SetMaxQualityEdit(private val height: Int) {
    suspend operator fun invoke(p: MutablePreferences) { p[Keys.MAX_QUALITY] = height }
}
