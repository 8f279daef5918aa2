/*
 * Takes each settings value and pushes its user agent, then its quality cap, into their consumers.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.AppSettings
import io.github.ixdenor.channelbox.data.UserAgent
import kotlinx.coroutines.flow.FlowCollector

// Applies changed settings (network user-agent / quality cap) live.
internal class SettingsCollector(private val model: TvViewModel) : FlowCollector<AppSettings> {
    /**
     * Runs for every emitted value; nothing here skips a value that matches the previous one.
     */
    override suspend fun emit(value: AppSettings) {
        UserAgent.apply(value.network.userAgent)
        model.player.setMaxQuality(value.maxQuality)
    }
}
