package io.github.ixdenor.channelbox

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for WireGuard's tunnel (GoBackend), whose native library and VPN service are the device's
 * and can't run under Robolectric: its constructor loads nothing, setState keeps the state it is given
 * and reports it to the tunnel, and getState returns it. Registered in robolectric.properties.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {
    private var state = Tunnel.State.DOWN

    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        this.state = state
        tunnel.onStateChange(state)
        return state
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = state
}
