package io.github.ixdenor.channelbox.data

import android.util.Base64
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Builds [StreamSpec]s from stored rows, and reads and writes the header, DRM and ClearKey formats
 * they carry.
 */
object StreamSpecs {

    fun from(channel: ChannelEntity): StreamSpec =
        parse(channel.streamUrl, decodeHeaders(channel.headers), channel.drmType, channel.drmKey, channel.mimeHint)

    fun from(recording: RecordingEntity): StreamSpec =
        parse(recording.streamUrl, decodeHeaders(recording.headers), recording.drmType, recording.drmKey, recording.mimeHint)

    /**
     * Headers after a `|` in [url] ("url|User-Agent=x&Referer=y") are added to [headers]. [mimeHint]
     * is a Kodi manifest type (mpd, hls, ism) or a MIME type; without one, a .mpd, .m3u8 or .ism URL
     * names the type.
     */
    fun parse(url: String, headers: Map<String, String>, drmType: String?, drmKey: String?, mimeHint: String?): StreamSpec {
        val bare = url.substringBefore('|').trim()
        val all = LinkedHashMap(headers)
        if ('|' in url) all.putAll(parseHeaderString(url.substringAfter('|')))
        val ext = bare.substringBefore('?').lowercase().removeSuffix("/manifest").substringAfterLast('/').substringAfterLast('.', "")
        return StreamSpec(bare, all, drm(drmType, drmKey), mime(mimeHint) ?: mime(ext))
    }

    private fun mime(hint: String?): String? = when (val h = hint?.trim()?.lowercase()) {
        null, "" -> null
        "mpd", "dash", "application/dash+xml" -> "application/dash+xml"
        "hls", "m3u8", "application/x-mpegurl", "application/vnd.apple.mpegurl" -> "application/x-mpegURL"
        "ism", "isml", "smooth", "application/vnd.ms-sstr+xml" -> "application/vnd.ms-sstr+xml"
        else -> h.takeIf { '/' in it }
    }

    /**
     * [key] is a license URL in Kodi's license_key form ("URL|headers|post-data|response"), or for
     * ClearKey the key rows ("kid:key,...", a bare key for any key id, or JSON).
     */
    private fun drm(type: String?, key: String?): DrmSpec? {
        val t = type?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val name = when {
            "widevine" in t -> "widevine"
            "playready" in t -> "playready"
            "clearkey" in t -> "clearkey"
            else -> t
        }
        val k = key?.trim().orEmpty()
        if (k.startsWith("http", ignoreCase = true)) {
            val parts = k.split('|')
            return DrmSpec(name, parts[0], parseHeaderString(parts.getOrElse(1) { "" }))
        }
        return DrmSpec(name, clearKeys = if (name == "clearkey") clearKeyRows(k) else emptyMap())
    }

    /** `keyid -> key` in base64url from "kid:key" pairs, a bare key, a JWK set or a {"kid": "key"} object. */
    private fun clearKeyRows(s: String): Map<String, String> {
        val pairs = if (s.startsWith("{")) {
            val o = runCatching { Json.parseToJsonElement(s).jsonObject }.getOrNull() ?: return emptyMap()
            (o["keys"] as? JsonArray)?.mapNotNull { jwk ->
                val j = jwk as? JsonObject ?: return@mapNotNull null
                (j["kid"].text() ?: DrmSpec.ANY_KID) to (j["k"].text() ?: return@mapNotNull null)
            } ?: o.entries.mapNotNull { (kid, k) -> kid to (k.text() ?: return@mapNotNull null) }
        } else {
            s.split(',', ';', ' ').map { it.trim() }.filter { it.isNotEmpty() }.map {
                if (':' in it) it.substringBefore(':') to it.substringAfter(':') else DrmSpec.ANY_KID to it
            }
        }
        return pairs.filter { it.second.isNotBlank() }.associate { (kid, k) ->
            (if (kid == DrmSpec.ANY_KID) kid else b64url(kid.trim())) to b64url(k.trim())
        }
    }

    /** A 16-byte value given as hex (dashes allowed) or base64, as unpadded base64url. */
    private fun b64url(s: String): String {
        val hex = s.replace("-", "")
        if (hex.length == 32 && hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) {
            val bytes = ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        return s.trimEnd('=').replace('+', '-').replace('/', '_')
    }

    /** Stored form of [headers]: one "Name: Value" line each, "" when there are none. */
    fun encodeHeaders(headers: Map<String, String>): String =
        headers.entries.joinToString("\n") { "${it.key}: ${it.value}" }

    /** Reads the [encodeHeaders] form back; null or blank gives no headers. */
    fun decodeHeaders(s: String?): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (line in s.orEmpty().lineSequence()) {
            val name = line.substringBefore(':', "").trim()
            if (name.isNotEmpty()) out[name] = line.substringAfter(':').trim()
        }
        return out
    }

    /** Kodi's header string "Name=Value&Name2=Value2" with URL-encoded parts ('+' stays a plus). */
    fun parseHeaderString(s: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (part in s.split('&')) {
            val name = urlDecode(part.substringBefore('=').trim())
            val value = urlDecode(part.substringAfter('=', "").trim())
            if (name.isNotEmpty() && value.isNotEmpty()) out[name] = value
        }
        return out
    }

    private fun urlDecode(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)

    /**
     * Kodi's `inputstream.adaptive.drm` JSON, {"key system": "URL"} or {"key system": {"license":
     * {"server_url": ..., "req_headers": ..., "keyids": {kid: key}}}}, as (key system, license key in
     * the license_key form "URL|headers" or "kid:key,..."); null when it isn't such an object.
     */
    fun parseKodiDrmJson(json: String): Pair<String, String>? {
        val root = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
        val (system, cfg) = root.entries.firstOrNull() ?: return null
        cfg.text()?.let { return system to it }
        val license = (cfg as? JsonObject)?.get("license") as? JsonObject ?: return system to ""
        val keyIds = license["keyids"] as? JsonObject
        val key = keyIds?.entries?.joinToString(",") { (kid, k) -> "$kid:${k.text().orEmpty()}" }
            ?: (license["server_url"].text().orEmpty() + (license["req_headers"].text()?.let { "|$it" } ?: ""))
        return system to key
    }

    /** W3C EME ClearKey JWK set ({"keys": [{"kty": "oct", "kid", "k"}], "type"}) of `keyid -> key` rows in base64url. */
    fun clearKeyJwk(keys: Map<String, String>): String = buildJsonObject {
        putJsonArray("keys") {
            for ((kid, k) in keys) addJsonObject {
                put("kty", "oct")
                put("kid", kid)
                put("k", k)
            }
        }
        put("type", "temporary")
    }.toString()

    /**
     * Answers a ClearKey license request ({"kids": [...], "type": ...}) with the JWK set of the ids
     * asked for; the [DrmSpec.ANY_KID] row answers ids without a row of their own. A request naming
     * no ids gets every row with a real id.
     */
    fun clearKeyResponse(request: String, keys: Map<String, String>): String {
        val kids = runCatching {
            (Json.parseToJsonElement(request).jsonObject["kids"] as? JsonArray)?.mapNotNull { it.text()?.trimEnd('=') }
        }.getOrNull().orEmpty()
        val rows = if (kids.isEmpty()) keys - DrmSpec.ANY_KID
        else kids.mapNotNull { kid -> (keys[kid] ?: keys[DrmSpec.ANY_KID])?.let { kid to it } }.toMap()
        return clearKeyJwk(rows)
    }

    private fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
}
