package io.github.ixdenor.channelbox.data

import java.net.URI

/** HLS manifest handling (master/media m3u8). */
object Hls {

    data class Variant(val uri: String, val bandwidth: Long, val attrs: Map<String, String>)

    /** [line] is the raw key tag line, with its URI resolved. */
    data class Key(val method: String, val uri: String?, val iv: String?, val line: String = "") {
        override fun toString(): String = "Key(method=$method, uri=$uri" + ", iv=" + "$iv, line=$line)"
    }

    data class Segment(
        val sequence: Long,
        val uri: String,
        val key: Key?,
        val duration: Double = 0.0,
        val discontinuity: Boolean = false,
    )

    data class Media(
        val targetDuration: Int,
        val segments: List<Segment>,
        /** Map URI, if present. */
        val mapUri: String?,
        /** True when the playlist has `#EXT-X-ENDLIST`. */
        val ended: Boolean,
    )

    private val attrRegex = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""")

    fun isPlaylist(text: String): Boolean = text.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("#EXTM3U")

    fun isMaster(text: String): Boolean = "#EXT-X-STREAM-INF" in text

    private fun attributes(line: String): Map<String, String> =
        attrRegex.findAll(line.substringAfter(':')).associate { m ->
            m.groupValues[1] to m.groupValues[2].trim('"')
        }

    /** All variant streams in a master playlist, in manifest order. */
    fun variants(text: String, baseUrl: String): List<Variant> {
        val out = ArrayList<Variant>()
        var pending: Map<String, String>? = null
        for (line in text.lineSequence().map { it.trim() }) {
            when {
                line.startsWith("#EXT-X-STREAM-INF:") -> pending = attributes(line)
                line.isEmpty() || line.startsWith("#") -> {}
                pending != null -> {
                    val bw = pending["BANDWIDTH"]?.toLongOrNull() ?: 0L
                    out.add(Variant(resolve(baseUrl, line), bw, pending))
                    pending = null
                }
            }
        }
        return out
    }

    /**
     * The playlist URI and declared attributes of the variant's audio rendition
     * (`TYPE=AUDIO` with the variant's `AUDIO` group as `GROUP-ID`).
     * Prefers the `DEFAULT=YES` track, else the first; null when the variant has no such group.
     */
    fun audioRendition(text: String, baseUrl: String, variant: Variant): Pair<String, Map<String, String>>? {
        val group = variant.attrs["AUDIO"] ?: return null
        val renditions = text.lineSequence().map { it.trim() }
            .filter { it.startsWith("#EXT-X-MEDIA:") }
            .map { attributes(it) }
            .filter { it["TYPE"] == "AUDIO" && it["GROUP-ID"] == group && !it["URI"].isNullOrBlank() }
            .toList()
        val pick = renditions.firstOrNull { it["DEFAULT"] == "YES" } ?: renditions.firstOrNull() ?: return null
        return resolve(baseUrl, pick.getValue("URI")) to pick
    }

    /** Highest-bandwidth variant URI in a master playlist, or null. */
    fun bestVariant(text: String, baseUrl: String): String? {
        var best: Pair<String, Long>? = null
        var pending: Long? = null
        for (line in text.lineSequence().map { it.trim() }) {
            when {
                line.startsWith("#EXT-X-STREAM-INF:") -> {
                    pending = attributes(line)["BANDWIDTH"]?.toLongOrNull() ?: 0L
                }
                line.isEmpty() || line.startsWith("#") -> {}
                pending != null -> {
                    if (pending > (best?.second ?: -1L)) best = line to pending
                    pending = null
                }
            }
        }
        return best?.let { resolve(baseUrl, it.first) }
    }

    fun parseMedia(text: String, baseUrl: String): Media {
        var mediaSeq = 0L
        var target = 6
        var map: String? = null
        var ended = false
        var pendingDur: Double? = null
        var pendingDisc = false
        var key: Key? = null
        val segs = ArrayList<Segment>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> mediaSeq = line.substringAfter(':').trim().toLongOrNull() ?: 0L
                line.startsWith("#EXT-X-TARGETDURATION:") -> target = line.substringAfter(':').trim().toDoubleOrNull()?.toInt() ?: 6
                line.startsWith("#EXT-X-KEY:") -> {
                    val a = attributes(line)
                    val method = a["METHOD"] ?: "NONE"
                    val keyUri = a["URI"]?.let { resolve(baseUrl, it) }
                    // Rebuild the tag with the resolved key URI.
                    val rewritten = if (keyUri != null) {
                        line.replace(Regex("""URI="[^"]*""""), Regex.escapeReplacement("URI=\"$keyUri\""))
                    } else line
                    key = if (method == "NONE") null else Key(method, keyUri, a["IV"], rewritten)
                }
                line.startsWith("#EXT-X-MAP:") -> map = attributes(line)["URI"]?.let { resolve(baseUrl, it) }
                line.startsWith("#EXT-X-ENDLIST") -> ended = true
                line.startsWith("#EXT-X-DISCONTINUITY") && !line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE") -> pendingDisc = true
                line.startsWith("#EXTINF") -> pendingDur = line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                line.isEmpty() || line.startsWith("#") -> {}
                else -> {
                    val d = pendingDur
                    if (d != null) {
                        segs.add(Segment(mediaSeq, resolve(baseUrl, line), key, d, pendingDisc))
                        mediaSeq++
                        pendingDur = null
                        pendingDisc = false
                    }
                }
            }
        }
        return Media(target, segs, map, ended)
    }

    fun resolve(base: String, ref: String): String {
        if (ref.startsWith("http://") || ref.startsWith("https://")) return ref
        return try {
            URI(base.substringBefore('|')).resolve(ref).toString()
        } catch (e: Exception) {
            // Lenient fallback when the base cannot be parsed as a URI: resolve manually.
            val head = base.substringBefore('?')
            when {
                ref.startsWith("/") -> {
                    val schemeEnd = head.indexOf("://")
                    val from = if (schemeEnd >= 0) schemeEnd + 3 else 0
                    val slash = head.indexOf('/', from)
                    (if (slash >= 0) head.substring(0, slash) else head) + ref
                }
                else -> head.substringBeforeLast('/') + "/" + ref
            }
        }
    }
}
