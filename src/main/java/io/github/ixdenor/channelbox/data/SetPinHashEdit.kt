/*
 * Sets PIN_HASH to the given hash, or, for null, removes it and also sets PIN_SETTINGS false, so
 * protection is not left enabled without a hash.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences
import io.github.ixdenor.channelbox.data.SettingsStore.Keys

internal class SetPinHashEdit(private val hash: String?) {
    suspend operator fun invoke(p: MutablePreferences) {
        if (hash == null) {
            p.remove(Keys.PIN_HASH)
            p[Keys.PIN_SETTINGS] = false
        } else {
            p[Keys.PIN_HASH] = hash
        }
    }
}
