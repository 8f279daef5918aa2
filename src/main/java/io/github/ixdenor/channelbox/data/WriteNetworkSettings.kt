/*
 * Copies a NetworkSettings into the edited preferences, one key per property, so DNS, proxy, VPN
 * and user-agent choices are saved together in one edit.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

// Persist the network settings; free-text endpoints are trimmed before they are stored.
internal fun MutablePreferences.writeNetworkSettings(n: NetworkSettings) {
    this[SettingsStore.Keys.DNS] = n.dns
    this[SettingsStore.Keys.DNS_URL] = n.dnsCustomUrl.trim()
    this[SettingsStore.Keys.PROXY_TYPE] = n.proxyType
    this[SettingsStore.Keys.PROXY_HOST] = n.proxyHost.trim()
    this[SettingsStore.Keys.PROXY_PORT] = n.proxyPort
    // User name and password are stored untrimmed, so any surrounding spaces in them are kept.
    this[SettingsStore.Keys.PROXY_USER] = n.proxyUser
    this[SettingsStore.Keys.PROXY_PASS] = n.proxyPass
    this[SettingsStore.Keys.VPN_ON] = n.vpnEnabled
    this[SettingsStore.Keys.VPN_CONFIG] = n.vpnConfig
    this[SettingsStore.Keys.VPN_ALL] = n.vpnAllApps
    this[SettingsStore.Keys.USER_AGENT] = n.userAgent.trim()
}
