package io.github.ixdenor.channelbox.data

import io.github.ixdenor.channelbox.player.TvPlayer

/** The User-Agent sent when a stream names none: the one set in the network settings, else the default. */
object UserAgent {
    @Volatile
    var current: String = TvPlayer.DEFAULT_USER_AGENT
        private set

    /** A blank [custom] value restores the default. */
    fun apply(custom: String) {
        current = custom.trim().ifEmpty { TvPlayer.DEFAULT_USER_AGENT }
    }
}
