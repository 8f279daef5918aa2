package io.github.ixdenor.channelbox.data

/**
 * Everything the user configured that isn't channel content.
 */
data class AppSettings(
    val playlists: List<Playlist> = emptyList(),
    val startOnBoot: Boolean = false,
    val startOnWake: Boolean = false,
    val invertChannelKeys: Boolean = false,
    val captionsByDefault: Boolean = false,
    val refreshHours: Int = 12,
    val backAction: BackAction = BackAction.ASK_EXIT,
    val autoUpdateCheck: Boolean = true,
    val preferSoftwareAudio: Boolean = false,
    val videoScale: Int = 0,
    /** Playback quality ceiling; 0 = unlimited. */
    val maxQuality: Int = 0,
    /** Keep video on (picture-in-picture) when the app leaves the foreground. */
    val pipOnLeave: Boolean = false,
    val idleCloseSeconds: Int = 60,
    val guideDays: Int = 3,
    /** Hash of the settings PIN; null = no PIN set. */
    val pinHash: String? = null,
    val pinForSettings: Boolean = false,

    val network: NetworkSettings = NetworkSettings(),
    val storage: StorageSettings = StorageSettings(),
    /** Version the user chose to skip. */
    val skippedVersion: String? = null,
    /** Last channel watched. */
    val lastChannelId: String? = null,
    val lastRefresh: Long = 0L,
) {
    /**
     * A source means at least one playlist. Network or storage settings alone don't count, and
     * removing the last playlist makes this false again.
     */
    val hasSource: Boolean get() = playlists.isNotEmpty()
}
