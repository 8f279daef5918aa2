package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Converts each Preferences snapshot to AppSettings and passes it downstream
class AppSettingsCollector(
    private val collector: FlowCollector<AppSettings>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {

    /**
     * Each snapshot yields exactly one AppSettings, emitted in upstream order.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(store.toSettings(value))
    }
}
