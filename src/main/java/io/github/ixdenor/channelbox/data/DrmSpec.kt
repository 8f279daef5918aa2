package io.github.ixdenor.channelbox.data

/** Parsed DRM requirements for a single channel. */
data class DrmSpec(
    val type: String,
    val licenseUrl: String? = null,
    val licenseHeaders: Map<String, String> = emptyMap(),
    /** Raw `keyid -> key` rows; keyid may be [ANY_KID]. */
    val clearKeys: Map<String, String> = emptyMap(),
) {
    /**
     * Null rather than an empty JWK set when there are no key rows, so callers can tell ClearKey
     * is unused.
     */
    val clearKeyJson: String? get() = if (clearKeys.isEmpty()) null else StreamSpecs.clearKeyJwk(clearKeys)

    companion object {
        const val ANY_KID = "*"
    }
}
