package io.github.ixdenor.channelbox.data

/** Where downloads live: local phone storage, a removable drive (SD/USB), SMB share, or WebDAV. */
data class StorageSettings(
    val type: String = "local",
    val removableIndex: Int = 0,       // which removable drive
    val smbHost: String = "",          // host or host:port
    val smbShare: String = "",
    val smbPath: String = "Channelbox",
    val smbUser: String = "",
    val smbPass: String = "",
    val smbDomain: String = "",
    val davUrl: String = "",
    val davUser: String = "",
    val davPass: String = "",
)
