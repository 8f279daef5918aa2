/*
 * Writes the given scale into VIDEO_SCALE on the supplied MutablePreferences, replacing any
 * earlier value.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences
import io.github.ixdenor.channelbox.data.SettingsStore.Keys

internal class SetVideoScaleEdit(private val scale: Int) {
    suspend operator fun invoke(p: MutablePreferences) { p[Keys.VIDEO_SCALE] = scale }
}
