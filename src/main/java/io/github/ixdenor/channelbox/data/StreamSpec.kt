package io.github.ixdenor.channelbox.data

/**
 * Everything needed to actually play an item: the URL plus the headers, DRM and MIME type
 * it requires.
 */
data class StreamSpec(
    val url: String,
    val headers: Map<String, String>,
    val drm: DrmSpec?,
    val mime: String?,
) {
    /** The value of header [name], matched case-insensitively, or null. */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}
