/*
 * Records one HLS video variant and its audio rendition into a folder that a player can open
 * offline. `run` polls both media playlists in a loop, and `poll` saves each new segment, plus any
 * init map, into the track's subfolder and appends an `Entry` to that `Track`. After every tick
 * `writePlaylists` rebuilds each track's playlist from those entries. `writeMaster` writes the
 * master once, before any polling. `bytesWritten`, the key cache and each track's seen set persist
 * across ticks, and a later `writePlaylists(done = true)` marks the recording finished.
 */
package io.github.ixdenor.channelbox.data

import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * HLS→folder recorder. Segments are written the moment they are fetched, each stream
 * gets its own playlist (`playlist.m3u8`), and a master `index.m3u8` ties video and
 * audio together. With `done` the same playlist is finalized with `#EXT-X-ENDLIST`.
 */
class HlsFolderRecorder(
    private val folder: File,
    private val variant: Hls.Variant,
    private val audioUrl: String,
    private val audioAttrs: Map<String, String>,
    private val keepEncrypted: Boolean,
    // Suspending I/O for playlists, segments, init maps and keys.
    private val fetch: suspend (String) -> ByteArray,
    private val decrypt: (ByteArray, ByteArray, String?, Long) -> ByteArray,
    private val onProgress: suspend (bytes: Long, playlistLocal: String) -> Unit,
) {
    /**
     * Counts segment and init-map bytes only, not keys, and is reported through `onProgress` after
     * each tick.
     */
    var bytesWritten: Long = 0; private set

    /**
     * Per-stream state kept across polls; `name` is also the subfolder name.
     */
    private inner class Track(val name: String, val url: String) {
        /**
         * Target duration in seconds from the last parsed playlist; 6 is used until the first
         * fetch succeeds.
         */
        var target = 6
        /**
         * Insertion order lets the oldest URI be evicted first once the cap is hit.
         */
        val seen = LinkedHashSet<String>()
        val entries = ArrayList<Entry>()
        var mapFile: String? = null
        var mapSource: String? = null
        /**
         * Numbers init files as init_1.mp4, init_2.mp4, and so on.
         */
        var maps = 0
        /**
         * Set by a source discontinuity or a failed segment fetch; the next stored entry consumes
         * it.
         */
        var pendingDiscontinuity = false
        var started = false
    }

    /**
     * Keeps the map and key line so the playlist emits MAP and KEY tags only when they change.
     */
    private class Entry(val file: String, val duration: Double, val discontinuity: Boolean, val map: String?, val keyLine: String?)

    private val tracks = listOf(Track("video", variant.uri), Track("audio", audioUrl))
    /**
     * Key bytes cached by URI and shared by both tracks, so each key is fetched once.
     */
    private val keys = HashMap<String, ByteArray>()
    private val index = File(folder, INDEX)

    /** Records until the playlists report end or [until] turns false. */
    suspend fun run(until: () -> Boolean) {
        tracks.forEach { File(folder, it.name).mkdirs() }
        writeMaster()
        /**
         * Counts consecutive failures across both tracks, including map fetch errors rethrown by
         * `poll`; any success resets it, and the 31st failure in a row propagates.
         */
        var fails = 0
        while (until()) {
            currentCoroutineContext().ensureActive()
            var allEnded = true
            for (t in tracks) {
                try {
                    val m3u8 = fetch(t.url).decodeToString()
                    val media = Hls.parseMedia(m3u8, t.url)
                    t.target = media.targetDuration
                    poll(t, media, until)
                    if (!media.ended) allEnded = false
                    fails = 0
                } catch (e: IOException) {
                    fails++
                    if (fails > 30) throw e
                    allEnded = false // transient: keep recording, retry next tick
                }
            }
            writePlaylists(done = false)
            onProgress(bytesWritten, index.absolutePath)
            if (allEnded || !until()) break
            // Waits half the video target: 6 s gives 3000 ms, 1 s clamps to 1000 ms, 20 s clamps
            // to 6000 ms.
            delay((tracks.first().target * 500L).coerceIn(1000L, 6000L))
        }
    }

    private suspend fun poll(t: Track, media: Hls.Media, until: () -> Boolean) {
        if (!t.started) {
            t.started = true
            // Joining a live stream: skip all but the last three segments of the window.
            if (!media.ended) media.segments.dropLast(3).forEach { t.seen.add(it.uri) }
        }
        for (seg in media.segments) {
            currentCoroutineContext().ensureActive()
            if (!until()) return
            // `add` returns false for a URI already handled.
            if (!t.seen.add(seg.uri)) continue
            // Caps memory at 3000 URIs by dropping the oldest.
            if (t.seen.size > 3000) t.seen.remove(t.seen.first())
            if (seg.discontinuity) t.pendingDiscontinuity = true
            // The map is refetched only when its URI changes.
            media.mapUri?.let { src ->
                if (src != t.mapSource) {
                    t.maps++
                    val name = "init_${t.maps}.mp4"
                    // A failed fetch unmarks the segment, so the next poll fetches the map and it again.
                    val bytes = try { fetch(src) } catch (e: IOException) { t.seen.remove(seg.uri); throw e }
                    File(folder, "${t.name}/$name").writeBytes(bytes)
                    bytesWritten += bytes.size
                    t.mapSource = src; t.mapFile = name
                }
            }
            try {
                var data = fetch(seg.uri)
                var keyLine: String? = null
                seg.key?.let { k ->
                    if (k.method == "AES-128" && k.uri != null && !keepEncrypted) {
                        val keyBytes = keys.getOrPut(k.uri) { fetch(k.uri) }
                        // Decrypted data gets no key line, so its entry plays as unencrypted.
                        data = decrypt(data, keyBytes, k.iv, seg.sequence)
                    } else keyLine = k.line // segment stays encrypted; the playlist carries the key line
                }
                // For ".../seg12.m4s?x=1" the extension is "m4s"; with no dot, or a length outside
                // 2..4, it falls back to "ts".
                val ext = seg.uri.substringBefore('?').substringAfterLast('/')
                    .substringAfterLast('.', "ts").lowercase(Locale.US).takeIf { it.length in 2..4 } ?: "ts"
                // Numbering follows stored entries: the first becomes 000001.ts, and failed
                // segments take no number.
                val name = "%06d.%s".format(Locale.US, t.entries.size + 1, ext)
                File(folder, "${t.name}/$name").writeBytes(data)
                bytesWritten += data.size
                // A non-positive duration falls back to the track's target.
                val dur = seg.duration.takeIf { it > 0 } ?: t.target.toDouble()
                t.entries += Entry(name, dur, t.pendingDiscontinuity, t.mapFile, keyLine)
                t.pendingDiscontinuity = false
            } catch (_: IOException) {
                // missing segment: mark a gap for the player and keep going
                t.pendingDiscontinuity = true
            }
        }
    }

    /** Writes the master playlist linking the video and audio playlists. */
    private fun writeMaster() {
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"").append(audioAttrs["NAME"] ?: "Audio")
            .append("\",DEFAULT=YES,AUTOSELECT=YES")
        audioAttrs["LANGUAGE"]?.let { sb.append(",LANGUAGE=\"").append(it).append('"') }
        audioAttrs["CHANNELS"]?.let { sb.append(",CHANNELS=\"").append(it).append('"') }
        sb.append(",URI=\"audio/$PLAYLIST\"\n")
        sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(variant.bandwidth.coerceAtLeast(1))
        variant.attrs["CODECS"]?.let { sb.append(",CODECS=\"").append(it).append('"') }
        variant.attrs["RESOLUTION"]?.let { sb.append(",RESOLUTION=").append(it) }
        variant.attrs["FRAME-RATE"]?.let { sb.append(",FRAME-RATE=").append(it) }
        sb.append(",AUDIO=\"aud\"\n").append("video/$PLAYLIST\n")
        index.writeText(sb.toString())
    }

    /** Rewrites each track's playlist through a temporary file. */
    fun writePlaylists(done: Boolean) {
        for (t in tracks) {
            // 5.005 s as the longest entry gives a target of 6; with no entries the track target
            // is used.
            val maxDur = t.entries.maxOfOrNull { it.duration } ?: t.target.toDouble()
            val target = ceil(maxDur).toInt().coerceAtLeast(1)
            val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:6\n")
            sb.append("#EXT-X-TARGETDURATION:").append(target).append('\n')
            sb.append("#EXT-X-MEDIA-SEQUENCE:0\n")
            sb.append("#EXT-X-PLAYLIST-TYPE:").append(if (done) "VOD" else "EVENT").append('\n')
            var lastMap: String? = null; var lastKey: String? = null
            t.entries.forEachIndexed { i, e ->
                if (e.discontinuity && i > 0) sb.append("#EXT-X-DISCONTINUITY\n")
                e.map?.let { if (it != lastMap) { sb.append("#EXT-X-MAP:URI=\"$it\"\n"); lastMap = it } }
                // `lastKey` starts null, so METHOD=NONE appears only when switching back from an
                // encrypted entry.
                if (e.keyLine != lastKey) { sb.append(e.keyLine ?: "#EXT-X-KEY:METHOD=NONE").append('\n'); lastKey = e.keyLine }
                sb.append("#EXTINF:%.3f,\n".format(Locale.US, e.duration)).append(e.file).append('\n')
            }
            if (done) sb.append("#EXT-X-ENDLIST\n")
            val out = File(folder, "${t.name}/$PLAYLIST")
            val tmp = File(folder, "${t.name}/$PLAYLIST.tmp")
            tmp.writeText(sb.toString())
            // The playlist is written whole to a temp file and then renamed; if the rename fails,
            // the old file is deleted and the rename is tried again.
            if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
        }
    }

    companion object {
        /**
         * Public so callers can locate the master playlist inside the folder.
         */
        const val INDEX = "index.m3u8"
        private const val PLAYLIST = "playlist.m3u8"
    }
}
