package io.github.ixdenor.channelbox.data

/** Network config the player loads with. */
data class NetworkSettings(
    val dns: String = "system",
    val dnsCustomUrl: String = "",
    val proxyType: String = "none",
    val proxyHost: String = "",
    val proxyPort: Int = 0,
    val proxyUser: String = "",
    val proxyPass: String = "",
    val vpnEnabled: Boolean = false,
    val vpnConfig: String = "",
    val vpnAllApps: Boolean = false,
    val userAgent: String = "",
)
