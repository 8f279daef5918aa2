/*
 * Names a fixed set of pages, each paired with the title text shown for it; ordinal and entries
 * follow this declaration order.
 */
package io.github.ixdenor.channelbox.ui

internal enum class Page(val title: String) {
    VPN("WireGuard VPN"),
    PROXY("Proxy"),
    DNS("Encrypted DNS"),
    USER_AGENT("User agent"),
    SMB("Network share (SMB)"),
    WEBDAV("WebDAV folder"),
    SCALE("Picture size"),
    QUALITY("Maximum quality"),
    REFRESH("Reload automatically"),
    BACK("Back button on the groups menu"),
    STORAGE("Save recordings to"),
    IDLE("Back to TV when idle"),
    GUIDE_DAYS("Days of TV guide"),
    PLAYLIST("Playlist"),
}
