/*
 * Playlist holds one configured source, either an M3U URL or an Xtream Codes server with user and
 * password, plus two flags. It derives a display name and a summary line from those fields. toJson
 * and fromJson use the same keys, so a playlist can be written to a JSON object and read back with
 * fields kept and defaults filled in.
 */
package io.github.ixdenor.channelbox.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import java.net.URI
import java.util.UUID

/**
 * A configured source — M3U URL or Xtream Codes login.
 *
 *  - [enabled]    whether this source is enabled.
 *  - [includeVod] whether VOD is included for this source.
 */
data class Playlist(
    val id: String,
    val name: String = "",
    val type: SourceType = SourceType.M3U,
    val m3uUrl: String = "",
    val epgUrl: String = "",
    val xtServer: String = "",
    val xtUser: String = "",
    val xtPass: String = "",
    val enabled: Boolean = true,
    val includeVod: Boolean = true
) {
    /** Name to show — derived from the host when unnamed. */
    val displayName: String
        get() = name.trim().ifEmpty {
            val src = if (type == SourceType.XTREAM) xtServer else m3uUrl
            runCatching { URI(src.trim()).host }.getOrNull()
                ?.removePrefix("www.")
                ?.takeIf { it.isNotBlank() } ?: "Playlist"
        }

    /** Short summary line; the M3U URL is redacted. */
    val summary: String
        get() = if (type == SourceType.XTREAM) {
            "Xtream Codes · ${xtServer.trim()} · ${xtUser.trim()}"
        } else {
            "M3U · ${redact(m3uUrl.trim())}"
        }

    fun toJson(): JsonObject = JsonObject(
        mapOf(
            "id" to JsonPrimitive(id),
            "name" to JsonPrimitive(name),
            "type" to JsonPrimitive(type.name),
            "m3u" to JsonPrimitive(m3uUrl),
            "epg" to JsonPrimitive(epgUrl),
            "server" to JsonPrimitive(xtServer),
            "user" to JsonPrimitive(xtUser),
            "pass" to JsonPrimitive(xtPass),
            "enabled" to JsonPrimitive(enabled),
            "vod" to JsonPrimitive(includeVod)
        )
    )

    /**
     * newId takes the first eight hex characters of a random UUID.
     */
    companion object {
        /** Stable, compact id for a newly added source. */
        fun newId(): String = UUID.randomUUID().toString().take(8)

        // Returns null only when "id" is absent or empty. Any other missing field gets a default:
        // an empty string, or true for both flags.
        fun fromJson(o: JsonObject): Playlist? {
            // Yields "" when the key is absent, is not a primitive, or holds JSON null.
            fun JsonObject.str(key: String): String =
                (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

            val id = o.str("id"); if (id.isEmpty()) return null
            // An unknown or empty "type" makes valueOf throw, and runCatching turns that into M3U.
            return Playlist(
                id = id,
                name = o.str("name"),
                type = runCatching { SourceType.valueOf(o.str("type")) }.getOrDefault(SourceType.M3U),
                m3uUrl = o.str("m3u"),
                epgUrl = o.str("epg"),
                xtServer = o.str("server"),
                xtUser = o.str("user"),
                xtPass = o.str("pass"),
                enabled = (o["enabled"] as? JsonPrimitive)?.booleanOrNull ?: true,
                includeVod = (o["vod"] as? JsonPrimitive)?.booleanOrNull ?: true
            )
        }
    }
}
