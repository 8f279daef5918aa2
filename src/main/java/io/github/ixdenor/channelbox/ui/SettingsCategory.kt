/*
 * Lists the settings groups, each pairing a display title with a one-line blurb; declaration order
 * fixes each constant's ordinal, so entries and values() return the groups in this sequence.
 */
package io.github.ixdenor.channelbox.ui

/** The top-level groups of the settings screen. */
internal enum class SettingsCategory(val title: String, val blurb: String) {
    SOURCE("Playlist & guide", "Your TV service and programme guide"),
    PLAYBACK("Playback", "Picture, sound, quality and the remote"),
    NETWORK("Network & VPN", "VPN, proxy and private DNS"),
    RECORDINGS("Recordings", "Where recordings are saved"),
    STARTUP("Start-up & exit", "Make it behave like a cable box"),
    PARENTAL("Parental & hidden", "PIN, locked and hidden channels"),
    UPDATES("Updates", "Keep Channelbox up to date"),
    ABOUT("About", "Version and this device"),
}
