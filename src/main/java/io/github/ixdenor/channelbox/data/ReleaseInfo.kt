package io.github.ixdenor.channelbox.data

/** A published app release. */
data class ReleaseInfo(
    val version: String,
    val title: String,
    val notes: String,
    val apkUrl: String,
    val apkSize: Long,
)
