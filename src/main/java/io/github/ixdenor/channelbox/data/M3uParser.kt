/*
 * Reads an extended M3U playlist line by line and turns each stream URL into a ParsedChannel.
 * Directives before a URL fill a Pending accumulator. The first non-directive line completes a
 * channel through build, which merges the #EXTINF attributes, the accumulated state and the
 * #EXTM3U header attributes. The streaming parse hands each channel to a callback and returns the
 * guide URLs, and the collecting overload gathers the channels into a list.
 */
package io.github.ixdenor.channelbox.data

import java.io.BufferedReader

/**
 * Extended-M3U parser handling:
 * url-tvg/x-tvg-url · tvg-name/id/chno/logo · group-title · EXTGRP ·
 * KODIPROP (DRM + inline manifest headers) · EXTVLCOPT (UA/referrer/cookie/origin) ·
 * EXTHTTP (JSON request headers) · catchup attributes (days/source/type) ·
 * UTF-8 BOM + comma in channel name (quote-aware title split) · multi-URL EPG list.
 */
object M3uParser {

    /**
     * Captures key="value" pairs; the value stops at the next double quote, so it cannot contain
     * one.
     */
    private val attrRegex = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

    /**
     * Holds the directives seen since the last URL line; a fresh instance replaces it after every
     * URL, so nothing carries over to the next channel.
     */
    private class Pending {
        var info: String? = null
        var group: String? = null
        val headers: LinkedHashMap<String, String> = linkedMapOf()
        var drmType: String? = null
        var drmKey: String? = null
        var manifestType: String? = null
    }

    /**
     * Streamed parse: emits each channel to [onChannel] as it is built and returns
     * the global EPG URLs.
     */
    fun parse(reader: BufferedReader, onChannel: (ParsedChannel) -> Unit): List<String> {
        var headerAttrs: Map<String, String> = emptyMap()
        var pending = Pending()
        var epg: String? = null

        for (raw in reader.lineSequence()) {
            val line = raw.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXTM3U") -> {
                    headerAttrs = attributes(line)
                    // When the header names no guide URL the line is skipped, so a guide URL from
                    // an earlier #EXTM3U is kept; url-tvg wins over x-tvg-url.
                    epg = headerAttrs["url-tvg"] ?: headerAttrs["x-tvg-url"] ?: continue
                }
                // A second #EXTINF before any URL replaces the first but keeps the headers and
                // group already collected.
                line.startsWith("#EXTINF") -> pending.info = line
                line.startsWith("#EXTGRP:") -> pending.group = line.substringAfter(':').trim()
                line.startsWith("#KODIPROP:", ignoreCase = true) -> kodiProp(pending, line.substringAfter(':'))
                line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> vlcOpt(pending, line.substringAfter(':'))
                line.startsWith("#EXTHTTP:", ignoreCase = true) -> {
                    for (m in jsonPair.findAll(line.substringAfter(':'))) pending.headers[m.groupValues[1]] = m.groupValues[2]
                }
                line.startsWith("#") -> continue // other directives
                else -> {
                    val info = pending.info
                    // A URL with no preceding #EXTINF is dropped, yet it still clears the
                    // accumulated directives.
                    if (info != null) onChannel(build(info, pending, line, headerAttrs))
                    pending = Pending()
                }
            }
        }
        return splitUrls(epg)
    }

    /** Collects all channels into a [ParsedPlaylist]. */
    fun parse(reader: BufferedReader): ParsedPlaylist {
        val channels = ArrayList<ParsedChannel>()
        val epg = parse(reader) { channels.add(it) }
        return ParsedPlaylist(channels, epg)
    }

    private val jsonPair = Regex("""\"([^\"]+)\"\s*:\s*\"([^\"]*)\"""")

    private fun kodiProp(p: Pending, kv: String) {
        val key = kv.substringBefore('=').trim().lowercase()
        // A property without '=' yields an empty value; headers are merged with putAll, so a later
        // line overrides an earlier header of the same name.
        val v = kv.substringAfter('=', "").trim()
        when (key) {
            "inputstream.adaptive.manifest_headers",
            "inputstream.adaptive.stream_headers",
            "inputstream.adaptive.common_headers" -> p.headers.putAll(StreamSpecs.parseHeaderString(v))
            "inputstream.adaptive.license_type" -> p.drmType = v
            "inputstream.adaptive.license_key" -> p.drmKey = v
            // Flattened Kodi form: "com.widevine.alpha|URL".
            "inputstream.adaptive.drm_legacy" -> {
                p.drmType = v.substringBefore('|').trim()
                p.drmKey = v.substringAfter('|', "").trim()
            }
            "inputstream.adaptive.manifest_type" -> p.manifestType = v
            // Unified Kodi DRM JSON: {"com.widevine.alpha":"URL"}.
            "inputstream.adaptive.drm" -> StreamSpecs.parseKodiDrmJson(v)?.let { (t, k) ->
                p.drmType = t; p.drmKey = k
            }
        }
    }

    private fun vlcOpt(p: Pending, kv: String) {
        val key = kv.substringBefore('=').trim().lowercase()
        val v = kv.substringAfter('=', "").trim()
        // Empty options are ignored, so they cannot blank a header set earlier.
        if (v.isEmpty()) return
        when (key) {
            "http-user-agent" -> p.headers["User-Agent"] = v
            "http-referrer", "http-referer" -> p.headers["Referer"] = v
            "http-origin" -> p.headers["Origin"] = v
            "http-cookie" -> p.headers["Cookie"] = v
        }
    }

    /**
     * Names are lowercased and a repeated name keeps its last value, e.g. tvg-ID="a" tvg-id="b"
     * maps tvg-id to b.
     */
    internal fun attributes(line: String): Map<String, String> =
        attrRegex.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    /**
     * Display name = text after the FIRST comma that is outside double quotes.
     * (attributes like tvg-name="A, B" keep their commas inside quotes.)
     */
    internal fun displayName(info: String): String {
        // Example: for #EXTINF:-1 tvg-name="A, B",News the quoted comma is passed over and the
        // result is News; with no unquoted comma the result is empty.
        var inQuotes = false
        for (i in info.indices) {
            val c = info[i]
            when {
                c == '"' -> inQuotes = !inQuotes
                c == ',' && !inQuotes -> return info.substring(i + 1).trim()
            }
        }
        return ""
    }

    private fun build(info: String, p: Pending, url: String, epgAttrs: Map<String, String>): ParsedChannel {
        val a = attributes(info)
        // The name falls back from the title after the comma, to tvg-name, then to the URL itself.
        val display = displayName(info).ifBlank { a["tvg-name"].orEmpty() }.ifBlank { url }
        // Group prefers group-title, then #EXTGRP, then Uncategorized; a missing or non-numeric
        // catchup-days, tvg-rec or timeshift gives 0; headers are copied only when some were
        // collected.
        return ParsedChannel(
            name = display,
            number = a["tvg-chno"]?.trim()?.toIntOrNull(),
            group = a["group-title"]?.takeIf { it.isNotBlank() } ?: p.group ?: "Uncategorized",
            logo = a["tvg-logo"]?.takeIf { it.isNotBlank() },
            url = url,
            epgId = a["tvg-id"]?.takeIf { it.isNotBlank() },
            catchupDays = (buildAttr(a, epgAttrs, "catchup-days", "tvg-rec", "timeshift"))?.trim()?.toIntOrNull() ?: 0,
            headers = if (p.headers.isEmpty()) emptyMap() else LinkedHashMap(p.headers),
            drmType = p.drmType,
            drmKey = p.drmKey,
            manifestType = p.manifestType,
            tvgName = a["tvg-name"]?.takeIf { it.isNotBlank() },
            catchupType = buildAttr(a, epgAttrs, "catchup", "catchup-type"),
            catchupSource = buildAttr(a, epgAttrs, "catchup-source"),
        )
    }

    /**
     * A non-blank channel value for any of the keys beats every header value, checked in key
     * order; e.g. a header catchup="shift" applies only when the channel sets neither catchup nor
     * catchup-type.
     */
    private fun buildAttr(channel: Map<String, String>, epg: Map<String, String>, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { channel[it]?.takeIf(String::isNotBlank) }
            ?: keys.firstNotNullOfOrNull { epg[it]?.takeIf(String::isNotBlank) }
}

/** Splits a list of EPG URLs separated by commas or whitespace, keeping distinct http(s) entries. */
fun splitUrls(s: String?): List<String> =
    (s ?: "").split(',', ' ', '\n', '\r', '\t')
        .map { it.trim() }
        .filter { it.startsWith("http", ignoreCase = true) }
        .distinct()
