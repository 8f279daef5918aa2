package io.github.ixdenor.channelbox

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for WireGuard's tunnel (GoBackend), whose native library and VPN service are the device's
 * and can't run under Robolectric: its constructor loads nothing, and setState (the one call the app
 * makes) takes the state it is given, as the tunnel would, and reports it. Registered in robolectric.properties.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        tunnel.onStateChange(state)
        return state
    }
}
