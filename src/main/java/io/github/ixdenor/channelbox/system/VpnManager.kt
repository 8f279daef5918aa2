package io.github.ixdenor.channelbox.system

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns ChannelBox's single WireGuard tunnel.
 */
object VpnManager {

    sealed interface State {
        data object Off : State
        data object Connecting : State
        data class Failed(val message: String) : State
        data object On : State
    }

    private val _state = MutableStateFlow<State>(State.Off)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Created on the first connect, since constructing a backend needs a Context. */
    private var backend: GoBackend? = null

    /**
     * One tunnel, for the whole app.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "channelbox"

        /**
         * The backend can drop the tunnel on its own; when it reports DOWN while we think the
         * tunnel is On, reflect that as Off. Other states are left alone.
         */
        override fun onStateChange(newState: Tunnel.State) {
            // Connecting and Failed are never overwritten here, only On.
            if (newState == Tunnel.State.DOWN && _state.value == State.On) {
                _state.value = State.Off
            }
        }
    }

    /**
     * The Intent that asks the user for VPN permission, or `null` if it is already granted.
     */
    fun permissionIntent(context: Context): Intent? = VpnService.prepare(context)

    /**
     * Validate by parsing: returns `null` if [config] parses, otherwise the parse error.
     */
    fun validate(config: String): String? = try {
        Config.parse(ByteArrayInputStream(config.toByteArray()))
        null
    } catch (e: Exception) {
        e.message ?: "This isn't a valid WireGuard config"
    }

    /**
     * Bring the tunnel up. Unless [allApps] is set, the tunnel is limited to ChannelBox itself
     * via WireGuard's IncludedApplications.
     */
    suspend fun connect(context: Context, config: String, allApps: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Set before parsing, so a bad config still ends in Failed rather than staying Off.
            _state.value = State.Connecting
            try {
                val wgConfig = Config.parse(
                    ByteArrayInputStream(
                        (if (allApps) config else onlyThisApp(config, context.packageName)).toByteArray(),
                    ),
                )
                // The application context keeps this long-lived object from holding an Activity;
                // the backend is then reused by every later call.
                val goBackend = backend ?: GoBackend(context.applicationContext).also { backend = it }
                goBackend.setState(tunnel, Tunnel.State.UP, wgConfig)
                _state.value = State.On
                true
            } catch (e: Exception) {
                _state.value = State.Failed(e.message ?: e.javaClass.simpleName)
                false
            }
        }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        // With no backend yet, this is a no-op; any backend error is swallowed.
        runCatching { backend?.setState(tunnel, Tunnel.State.DOWN, null) }
        // Off even if the backend complained.
        _state.value = State.Off
    }

    /**
     * Add IncludedApplications right after [config]'s [Interface] header - unless the config
     * already lists Included or Excluded applications, or has no [Interface] section.
     */
    internal fun onlyThisApp(config: String, packageName: String): String {
        // Checked first, case-insensitive and per line, so a config that already chooses its own
        // Included or Excluded apps is returned untouched and never gets a second list.
        if (config.contains(Regex("""(?im)^\s*(Included|Excluded)Applications\s*="""))) return config
        val lines = config.lines().toMutableList()
        // Only the first [Interface] header counts; surrounding spaces and letter case are
        // ignored.
        val interfaceAt = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
        if (interfaceAt < 0) return config
        lines.add(interfaceAt + 1, "IncludedApplications = $packageName")
        // lines() also splits on "\r\n", so a CRLF config comes back with "\n" endings, e.g.
        // "[Interface]\r\nKey = x" becomes "[Interface]\nIncludedApplications = pkg\nKey = x".
        return lines.joinToString("\n")
    }
}
