package io.github.ixdenor.channelbox.data

import android.net.Uri
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.dash.DashSegmentIndex
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.dash.manifest.RangedUri
import androidx.media3.exoplayer.dash.manifest.Representation
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Records a live DASH (MPD) stream into a folder of fMP4 segments plus a
 * manifest.mpd:
 *
 *  - segments are discovered from the source manifest's own segment index;
 *  - each segment and init segment is fetched with its byte range, if it has one;
 *  - the start time of the last handled segment is kept per track, so segments
 *    still listed in later manifests are not fetched again;
 *  - the output manifest is rebuilt as one static MPD covering everything.
 *
 * An output period is reused while the source period and its representations
 * stay the same, and all timelines are relative to one capture origin.
 */
class DashRecorder(
    private val folder: File,
    private val manifestUrl: String,
    private val fetch: suspend (url: String, rangeHeader: String?) -> ByteArray,
    private val onProgress: suspend (bytes: Long, lastFile: String) -> Unit,
) {
    /**
     * Counts only bytes written by this instance, including init segments.
     */
    private var bytes = 0L
    private var counter = 0
    private val periods = ArrayList<OutPeriod>()

    /** Absolute start (μs) of the last segment handled per key ("v","a1".."a4"). Survives re-parses. */
    private val lastAbs = HashMap<String, Long>()

    /** Capture origin in absolute μs, chosen once segments exist. */
    private var originAbs: Long? = null

    val bytesWritten: Long
        get() = bytes

    /** Polls the manifest and records new segments while [until] returns true. */
    suspend fun run(until: () -> Boolean) {
        folder.mkdirs()
        var failures = 0
        while (until()) {
            coroutineContext.ensureActive()
            var interval = 2000L
            try {
                val parser = DashManifestParser()
                val m = parser.parse(Uri.parse(manifestUrl), fetch(manifestUrl, null).inputStream())
                // The poll runs before the dynamic check, so a static manifest is still recorded
                // once before returning.
                if (poll(m, until)) writeManifest()
                if (!m.dynamic) {
                    // Static manifest: nothing more will appear.
                    return
                }
                failures = 0
                // The update period is clamped to 1–4 s: 500 ms polls every 1000 ms and 10000 ms
                // polls every 4000 ms.
                interval = if (m.minUpdatePeriodMs > 0) {
                    (m.minUpdatePeriodMs).coerceIn(1000L, 4000L)
                } else 2000L
            } catch (e: IOException) {
                // Only consecutive IOExceptions count, since a good poll resets the counter. The
                // 31st in a row is rethrown, and other exception types end the run at once.
                failures++
                if (failures > 30) throw e
            }
            if (until()) delay(interval)
        }
    }

    /** One poll: discover new segments across all selected tracks and fetch them.
     *  Returns true if any segment was written. */
    private suspend fun poll(m: DashManifest, until: () -> Boolean): Boolean {
        var wrote = false
        val nowUs = System.currentTimeMillis() * 1000L
        // Without an availability start, absolute times are just period start plus segment time.
        val baseUs = if (m.availabilityStartTimeMs == C.TIME_UNSET) 0L
                     else m.availabilityStartTimeMs * 1000L

        // 1. Select reps per period and discover each track's segments.
        for (pi in 0 until m.periodCount) {
            val period = m.getPeriod(pi)
            val durUs = m.getPeriodDurationUs(pi)
            val absPeriod = baseUs + period.startMs * 1000L
            // Periods without an id are keyed by their start in ms.
            val periodKey = period.id ?: period.startMs.toString()

            val reps = LinkedHashMap<String, Representation>()
            // Video takes the tallest representation, with bitrate breaking ties.
            period.adaptationSets.filter { it.type == C.TRACK_TYPE_VIDEO }
                .flatMap { it.representations }
                .maxWithOrNull(compareBy({ it.format.height }, { it.format.bitrate }))
                ?.let { reps["v"] = it }
            // Only the first four audio adaptation sets are used. Each keeps its highest bitrate,
            // keyed a1..a4 by position.
            period.adaptationSets.filter { it.type == C.TRACK_TYPE_AUDIO }
                .take(4).forEachIndexed { i, a ->
                    a.representations.maxByOrNull { it.format.bitrate }?.let { reps["a${i + 1}"] = it }
                }
            if (reps.isEmpty()) continue

            val candidates = LinkedHashMap<String, List<Candidate>>()
            for ((key, rep) in reps) {
                val index = rep.index ?: continue
                val first = index.getFirstAvailableSegmentNum(durUs, nowUs)
                val count = index.getAvailableSegmentCount(durUs, nowUs)
                // An unbounded or empty count gives no segment list, so the track is skipped for
                // this poll only.
                if (count == DashSegmentIndex.INDEX_UNBOUNDED.toLong() || count <= 0) continue
                // Leave the newest in-progress segment for a later poll.
                val last = first + count - 1
                // Explicit indexes and static manifests keep their last listed segment.
                val newestSafe = if (index.isExplicit || !m.dynamic) last else last - 1
                candidates[key] = (first..newestSafe).map { n ->
                    Candidate(n, absPeriod + index.getTimeUs(n), index.getDurationUs(n, durUs))
                }
            }

            // 2. Origin: chosen once, 100 ms after the anchor segment's start.
            if (originAbs == null) {
                val anchorSpan = candidates["v"]?.takeIf { it.isNotEmpty() }
                    ?: candidates.values.firstOrNull { it.isNotEmpty() } ?: continue
                // In a dynamic manifest the cut is the newest usable anchor segment, so recording
                // starts at the live edge. In a static one it is the first, so nearly everything
                // is kept.
                val cut = if (m.dynamic) anchorSpan.last().absUs
                          else anchorSpan.first().absUs
                // Segments ending up to 100 ms after the cut are excluded;
                // lastAbs marks them as already handled.
                for ((key, list) in candidates) {
                    val keep = list.lastOrNull { it.absUs + it.durUs <= cut + 100_000 }
                    if (keep != null) lastAbs[key] = keep.absUs
                }
                // Origin = earliest segment still available after the cut; every
                // timeline in the output is relative to it.
                originAbs = candidates.values.flatten()
                    .filter { it.absUs + it.durUs > cut + 100_000 }
                    .minOfOrNull { it.absUs } ?: cut
            }
            // This is never null here, because the branch above either assigns the origin or
            // leaves the period.
            val origin = originAbs!!

            // 3. Drop segments already handled earlier and anything ending
            //    no later than 100 ms after origin.
            val fresh = LinkedHashMap<String, List<Candidate>>()
            for ((key, list) in candidates) {
                val lastDone = lastAbs[key]
                fresh[key] = list.filter { c ->
                    (lastDone == null || c.absUs > lastDone + 1000) &&
                    c.absUs + c.durUs > origin + 100_000
                }
            }
            // When nothing is fresh, no output period is created for this source period.
            val periodMinAbs = fresh.values.flatten().minOfOrNull { it.absUs } ?: continue

            // 4. Output period: reuse the latest one when the structure is
            //    stable (same key, same reps); otherwise append a new one.
            val last = periods.lastOrNull()
            val stable = last != null && last.sourceKey == periodKey &&
                reps.all { (k, rep) -> last.tracks[k]?.repId?.let { it == rep.format.id } ?: true }
            val out: OutPeriod = if (stable) {
                last!!
            } else {
                // A new period starts no earlier than the previous output period's end, so output
                // periods never overlap.
                val startUs = (periodMinAbs - origin).coerceAtLeast(
                    (periods.lastOrNull()?.endUs() ?: 0L).coerceAtLeast(0))
                OutPeriod(periods.size, periodKey, startUs).also { periods.add(it) }
            }

            // 5. Fetch new segments into the output period.
            for ((key, list) in fresh) {
                if (list.isEmpty()) continue
                val rep = reps.getValue(key)
                val tr = out.tracks.getOrPut(key) { newTrack(out, key, rep, absPeriod, origin) }
                for (c in list) {
                    coroutineContext.ensureActive()
                    // Returning here leaves the rest of the list unmarked, so a later run can
                    // still fetch it.
                    if (!until()) return wrote
                    val index = rep.index ?: continue
                    val url = index.getSegmentUrl(c.num) ?: continue
                    // The counter is shared by all tracks, so file numbers are unique but have
                    // gaps within one track.
                    val file = "$key/%06d.m4s".format(Locale.US, ++counter)
                    try {
                        val resolvedUrl = url.resolveUriString(rep.baseUrls.first().url)
                        val data = fetch(resolvedUrl, rangeOf(url))
                        File(folder, file).writeBytes(data)
                        bytes += data.size
                    } catch (e: IOException) {
                        // A failed segment is skipped, not retried.
                        continue
                    } finally {
                        // This runs on the catch's continue too, so a failed segment is marked
                        // handled. The continues above run before the try and leave lastAbs
                        // unchanged.
                        lastAbs[key] = c.absUs
                    }
                    // The time is on the representation's own timeline: offset into the source
                    // period plus its presentationTimeOffset.
                    tr.segs.add(Seg(file, c.absUs - absPeriod + rep.presentationTimeOffsetUs, c.durUs))
                    wrote = true
                }
            }
        }
        return wrote
    }

    private suspend fun newTrack(
        p: OutPeriod, key: String, rep: Representation,
        absPeriod: Long, origin: Long,
    ): Track {
        File(folder, key).mkdirs()
        var init: String? = null
        // An IOException from the init fetch leaves poll and counts as a failed poll in run.
        rep.initializationUri?.let { ru ->
            // Init segment, fetched with its byte range if it has one.
            val initFile = "$key/init_${p.index}.mp4"
            val data = fetch(ru.resolveUriString(rep.baseUrls.first().url), rangeOf(ru))
            File(folder, initFile).writeBytes(data)
            bytes += data.size
            init = initFile
        }
        // This makes tUs - ptoUs equal c.absUs - origin - p.startUs, the position inside the
        // output period. With origin 10 s, p.startUs 0 and a segment at absolute 12 s, that is 2
        // s.
        val pto = rep.presentationTimeOffsetUs - absPeriod + origin + p.startUs
        val type = when (key) { "v" -> C.TRACK_TYPE_VIDEO else -> C.TRACK_TYPE_AUDIO }
        return Track(key, type, rep.format.id ?: key, rep.format, pto, init).also { p.tracks[key] = it }
    }

    private fun rangeOf(r: RangedUri): String? = when {
        // No header is sent for a whole resource, and the end is inclusive: start 100 with length
        // 50 gives "bytes=100-149".
        r.start == 0L && r.length == C.LENGTH_UNSET.toLong() -> null
        r.length == C.LENGTH_UNSET.toLong() -> "bytes=${r.start}-"
        else -> "bytes=${r.start}-${r.start + r.length - 1}"
    }

    /** Rebuilds manifest.mpd.tmp as one STATIC MPD from all collected data,
     *  then renames it over manifest.mpd. */
    suspend fun writeManifest() {
        // Periods that never got a segment are left out of the output.
        val nonEmpty = periods.filter { p -> p.tracks.values.any { it.segs.isNotEmpty() } }
        if (nonEmpty.isEmpty()) return
        val total = nonEmpty.last().endUs()
        val b = StringBuilder()
        b.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        b.append("""<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:cenc="urn:mpeg:cenc:2013" """)
        b.append("""type="static" profiles="urn:mpeg:dash:profile:isoff-live:2011" """)
        b.append("""minBufferTime="PT2S" mediaPresentationDuration="${dur(total)}">""").append('\n')
        for ((pi, p) in nonEmpty.withIndex()) {
            val next = nonEmpty.getOrNull(pi + 1)
            // Each period runs to the next one's start, so a gap between them belongs to the
            // earlier period.
            val durUs = (next?.startUs ?: p.endUs()) - p.startUs
            b.append("""<Period id="p${p.index}" start="${dur(p.startUs)}" duration="${dur(durUs)}">""").append('\n')
            for (t in p.tracks.values) {
                if (t.segs.isEmpty()) continue
                val f = t.format
                val isVideo = t.type == C.TRACK_TYPE_VIDEO
                b.append("""<AdaptationSet contentType="${if (isVideo) "video" else "audio"}" """)
                b.append("""mimeType="${esc(f.containerMimeType ?: if (isVideo) "video/mp4" else "audio/mp4")}"""")
                if (f.language != null && f.language != "und")
                    b.append(""" lang="${esc(f.language!!)}"""")
                b.append(">\n")
                protection(f)?.let { b.append(it) }
                b.append("""<Representation id="${esc(t.key)}" bandwidth="${f.bitrate.coerceAtLeast(1)}"""")
                f.codecs?.let { b.append(""" codecs="${esc(it)}"""") }
                if (isVideo && f.width > 0) b.append(""" width="${f.width}" height="${f.height}"""")
                if (isVideo && f.frameRate > 0) b.append(""" frameRate="${"%.3f".format(Locale.US, f.frameRate)}"""")
                if (!isVideo && f.sampleRate > 0) b.append(""" audioSamplingRate="${f.sampleRate}"""")
                b.append(">\n")
                if (!isVideo && f.channelCount > 0)
                    b.append("""<AudioChannelConfiguration schemeIdUri="urn:mpeg:dash:23003:3:audio_channel_configuration:2011" value="${f.channelCount}"/>""").append('\n')
                b.append("""<SegmentList timescale="1000000" presentationTimeOffset="${t.ptoUs.coerceAtLeast(0)}">""").append('\n')
                t.init?.let { b.append("""<Initialization sourceURL="$it"/>""").append('\n') }
                b.append("<SegmentTimeline>\n")
                for (s in t.segs) b.append("""<S t="${s.tUs}" d="${s.dUs}"/>""").append('\n')
                b.append("</SegmentTimeline>\n")
                for (s in t.segs) b.append("""<SegmentURL media="${s.file}"/>""").append('\n')
                b.append("</SegmentList>\n</Representation>\n</AdaptationSet>\n")
            }
            b.append("</Period>\n")
        }
        b.append("</MPD>\n")
        val tmp = File(folder, "manifest.mpd.tmp")
        tmp.writeText(b.toString())
        val real = File(folder, "manifest.mpd")
        // Renaming onto an existing file can fail on some file systems, so the target is deleted
        // and the rename tried again.
        if (!tmp.renameTo(real)) { real.delete(); tmp.renameTo(real) }
        // Progress is reported only after the new manifest is in place.
        onProgress(bytes, real.absolutePath)
    }

    private fun protection(f: Format): String? {
        val dri = f.drmInitData ?: return null
        val b = StringBuilder()
        b.append("""<ContentProtection schemeIdUri="urn:mpeg:dash:mp4protection:2011" value="${esc(dri.schemeType ?: "cenc")}"/>""").append('\n')
        for (i in 0 until dri.schemeDataCount) {
            val d = dri.get(i)
            val uuid = d.uuid.toString().uppercase(Locale.US)
            b.append("""<ContentProtection schemeIdUri="urn:uuid:$uuid">""")
            d.data?.let { pssh ->
                val given = Base64.encodeToString(pssh, Base64.NO_WRAP)
                b.append("""<cenc:pssh>$given</cenc:pssh>""")
            }
            b.append("</ContentProtection>\n")
        }
        return b.toString()
    }

    /**
     * 1_500_000 μs gives "PT1.500S", and negative values become PT0.000S.
     */
    private fun dur(us: Long) = "PT%.3fS".format(Locale.US, us.coerceAtLeast(0) / 1_000_000.0)
    /**
     * & is replaced first so the entities added by the later replacements are not escaped twice.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    private class Candidate(val num: Long, val absUs: Long, val durUs: Long)
    private class Seg(val file: String, val tUs: Long, val dUs: Long)
    private class Track(val key: String, val type: Int, val repId: String,
                        val format: Format, val ptoUs: Long, val init: String?) {
        val segs = ArrayList<Seg>()
        // This is where the last segment ends, measured from the output period's start.
        fun end(): Long = segs.lastOrNull()?.let { it.tUs - ptoUs + it.dUs } ?: 0
    }
    private class OutPeriod(val index: Int, val sourceKey: String, val startUs: Long) {
        val tracks = LinkedHashMap<String, Track>()
        fun endUs(): Long = startUs + (tracks.values.maxOfOrNull { it.end() } ?: 0L)
    }

    companion object {
        const val MANIFEST = "manifest.mpd"

        /** Total size of all files in the folder holding [manifest]. */
        fun sizeOf(manifest: File): Long =
            manifest.parentFile?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0
    }
}
