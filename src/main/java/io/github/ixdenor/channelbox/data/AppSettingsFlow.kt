/*
 * Wraps the Preferences flow so a collector receives each snapshot already converted by
 * SettingsStore.toSettings.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow of AppSettings mapped from the upstream Preferences flow
class AppSettingsFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<AppSettings> {

    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        // Every collect call starts its own upstream collection.
        upstream.collect(AppSettingsCollector(collector, store))
    }
}
