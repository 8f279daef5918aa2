package io.github.ixdenor.channelbox.data

import android.content.Context
import android.os.SystemClock
import io.github.ixdenor.channelbox.system.RecordingWorker
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Records channels to storage: schedules recordings and captures HLS (as `.ts`, or `.mp4` when the
 * playlist has an init segment), progressive, DASH and split-audio HLS streams, keeping each
 * recording's row up to date. Captured bytes are written to the storage sink as they arrive.
 */
class Recorder(
    private val context: Context,
    private val db: AppDatabase,
    private val http: OkHttpClient,
    val storage: RecordingStorage
) {

    internal val dao = db.recordings()
    val recordings: Flow<List<RecordingEntity>> = dao.observeAll()

    /** The local directory of the recording storage. */
    fun directory() = storage.localDirectory()

    /** Schedules a programme to be recorded by the background worker at the right time. */
    suspend fun schedule(channel: ChannelEntity, title: String, start: Long, stop: Long, programStart: Long?): Long {
        val id = dao.insert(
            RecordingEntity(
                channelId = channel.id, channelName = channel.name, title = title,
                streamUrl = channel.streamUrl, headers = channel.headers,
                drmType = channel.drmType, drmKey = channel.drmKey,
                mimeHint = channel.mimeHint, programStart = programStart,
                start = start, stop = stop
            )
        )
        // A start time already passed enqueues with no delay.
        RecordingWorker.enqueue(context, id, (start - System.currentTimeMillis()).coerceAtLeast(0L))
        return id
    }

    suspend fun stop(recording: RecordingEntity) {
        RecordingWorker.cancel(context, recording.id)
        val fresh = dao.get(recording.id) ?: return
        // Only a row still waiting becomes "cancelled"; a running one is ended by the worker
        // cancellation and finished by its own close.
        if (fresh.status == "scheduled") {
            dao.update(fresh.copy(status = "cancelled"))
        }
    }

    suspend fun delete(recording: RecordingEntity) {
        // The worker is cancelled before the file and row go, so a capture isn't left writing to a
        // deleted recording.
        RecordingWorker.cancel(context, recording.id)
        dao.get(recording.id)?.filePath?.let { storage.delete(it) }
        dao.delete(recording.id)
    }

    /**
     * Finishes recordings still marked `recording` whose end time has passed: whatever reached disk
     * is kept as a finished recording, or the row is marked failed if nothing was captured.
     */
    suspend fun tidyUp() {
        val now = System.currentTimeMillis()
        dao.getAll()
            .filter { it.status == "recording" && it.stop < now }
            .forEach { rec ->
                val local = rec.filePath
                    ?.takeIf { it.startsWith("/") }?.let { java.io.File(it) }
                // A folder recording (its index file is the path) is measured as a whole folder;
                // anything else is a single file.
                val bytes = when {
                    local == null -> rec.sizeBytes
                    local.name in FOLDER_INDEXES -> DashRecorder.sizeOf(local)
                    else -> local.length()
                }
                dao.update(
                    rec.copy(
                        status = if (bytes > 0) "done" else "failed",
                        sizeBytes = bytes
                    )
                )
            }
    }

    /**
     * Captures the recording with [id]. When cancelled, what was written so far is kept and the row
     * is finished before the cancellation is passed on.
     */
    suspend fun record(id: Long) = withContext(Dispatchers.IO) {
        val scheduled = dao.get(id) ?: return@withContext
        // A row already "recording" is captured again; done, failed or cancelled rows are left
        // untouched.
        if (scheduled.status != "scheduled" &&
            scheduled.status != "recording"
        ) return@withContext

        if (System.currentTimeMillis() >= scheduled.stop) {
            dao.update(scheduled.copy(status = "failed", error = "Missed – the box was off or asleep"))
            return@withContext
        }

        val spec = StreamSpecs.from(scheduled)

        if (!canRecord(spec)) {
            dao.update(
                scheduled.copy(
                    status = "failed",
                    error = "Smooth Streaming channels can't be recorded yet"
                )
            )
            return@withContext
        }

        // A DASH channel is saved by downloading its segments into a folder.
        if (spec.mime == "application/dash+xml") {
            recordDash(scheduled, spec)
            return@withContext
        }

        // A split-audio HLS stream (separate video and audio playlists) is captured as a folder.
        splitAudio(spec)?.let { split ->
            recordHlsFolder(scheduled, spec, split)
            return@withContext
        }

        // The row is marked "recording" before capture starts, so tidyUp can finish it if capture
        // never reaches close.
        val session = Session(scheduled.copy(status = "recording"))
        dao.update(session.rec)

        try {
            capture(spec, session, until = { System.currentTimeMillis() < session.rec.stop }, fromLiveEdge = false)
            session.close(null)
        } catch (e: CancellationException) {
            // Suspend calls in a cancelled coroutine throw at once; NonCancellable lets close
            // update the row before the cancellation is rethrown.
            withContext(NonCancellable) { session.close(null) }
            throw e
        } catch (e: Exception) {
            // Other errors are recorded on the row and not rethrown; whatever was written still
            // makes the row "done".
            withContext(NonCancellable) { session.close(e.message ?: e.javaClass.simpleName) }
        }
    }

    private suspend fun recordDash(scheduled: RecordingEntity, spec: StreamSpec) {
        var current = scheduled.copy(status = "recording")
        dao.update(current)
        val folder = storage.folderFor(fileName(current))
        var progressAt = 0L
        var failure: String? = null

        // DashRecorder downloads and writes the folder and manifest itself; this only feeds progress
        // back to the row.
        val recorder = DashRecorder(
            folder = folder,
            manifestUrl = spec.url,
            fetch = { url, range -> fetchBytes(spec, url, range) },
            onProgress = { bytes, _ ->
                val now = SystemClock.elapsedRealtime()
                if (now - progressAt > 5_000L) {
                    progressAt = now
                    current = current.copy(sizeBytes = bytes)
                    dao.update(current)
                }
            }
        )

        try {
            recorder.run(until = { System.currentTimeMillis() < current.stop })
        } catch (e: CancellationException) {
            withContext(NonCancellable) { finishDash(current, recorder, error = null) }
            throw e
        } catch (e: Exception) {
            failure = e.message ?: e.javaClass.simpleName
        }

        withContext(NonCancellable) { finishDash(current, recorder, failure) }
    }

    internal suspend fun finishDash(initial: RecordingEntity, recorder: DashRecorder, error: String?) {
        // The stored row is re-read, falling back to the in-memory copy when it is gone.
        val current = dao.get(initial.id) ?: initial
        // A failed manifest write leaves no index file, so the row can't become "done".
        runCatching { recorder.writeManifest() }
        val folder = storage.folderFor(fileName(current))
        val index = File(folder, "manifest.mpd")
        val finished = index.exists() && recorder.bytesWritten > 0L
        dao.update(
            current.copy(
                status = when {
                    // Captured bytes take precedence over an error, as in Session.close.
                    finished -> "done"
                    error != null -> "failed"
                    else -> "cancelled"
                },
                sizeBytes = recorder.bytesWritten,
                filePath = if (index.exists()) index.absolutePath else current.filePath,
                error = error
            )
        )
    }

    /**
     * Records a split-audio HLS programme into a folder with an `index.m3u8`. Mirrors [recordDash]:
     * [HlsFolderRecorder] downloads and writes the folder, this finishes the row, honouring
     * cancellation.
     */
    private suspend fun recordHlsFolder(scheduled: RecordingEntity, spec: StreamSpec, split: SplitAudio) {
        var current = scheduled.copy(status = "recording")
        dao.update(current)
        val folder = storage.folderFor(fileName(current))
        var progressAt = 0L
        var failure: String? = null

        val recorder = HlsFolderRecorder(
            folder = folder,
            variant = split.variant,
            audioUrl = split.audioUrl,
            audioAttrs = split.audioAttrs,
            keepEncrypted = spec.drm != null,
            fetch = { url -> fetchBytes(spec, url) },
            decrypt = { data, key, iv, seq -> decrypt(data, key, iv, seq) },
            onProgress = { bytes, _ ->
                val now = SystemClock.elapsedRealtime()
                if (now - progressAt > 5_000L) {
                    progressAt = now
                    current = current.copy(sizeBytes = bytes)
                    dao.update(current)
                }
            }
        )

        try {
            recorder.run(until = { System.currentTimeMillis() < current.stop })
        } catch (e: CancellationException) {
            withContext(NonCancellable) { finishFolder(current, File(folder, "index.m3u8"), recorder.bytesWritten, null) { recorder.writePlaylists(true) } }
            throw e
        } catch (e: Exception) {
            failure = e.message ?: e.javaClass.simpleName
        }

        withContext(NonCancellable) { finishFolder(current, File(folder, "index.m3u8"), recorder.bytesWritten, failure) { recorder.writePlaylists(true) } }
    }

    internal suspend fun finishFolder(
        initial: RecordingEntity,
        index: File,
        bytes: Long,
        error: String?,
        writeIndex: () -> Unit
    ) {
        val current = dao.get(initial.id) ?: initial
        runCatching { writeIndex() }
        // Both an index file and some bytes are needed for "done".
        val finished = index.exists() && bytes > 0L
        dao.update(
            current.copy(
                status = when {
                    finished -> "done"
                    error != null -> "failed"
                    else -> "cancelled"
                },
                sizeBytes = bytes,
                filePath = if (index.exists()) index.absolutePath else current.filePath,
                error = error
            )
        )
    }

    /**
     * A resolved split-audio plan: the chosen video [variant], the separate audio rendition URL, and
     * that rendition's attributes.
     */
    class SplitAudio(
        val variant: Hls.Variant,
        val audioUrl: String,
        val audioAttrs: Map<String, String>
    )

    /**
     * Returns a split-audio capture plan for an HLS [spec] (its highest-bandwidth variant and that
     * variant's audio rendition), or null when it isn't a master playlist with a separate audio
     * rendition, or the playlist can't be fetched.
     */
    suspend fun splitAudio(spec: StreamSpec): SplitAudio? {
        val looksHls = spec.mime == "application/x-mpegURL" ||
            spec.url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
        if (!looksHls) return null
        /**
         * Fetch failures give null, so the stream falls back to the single-file capture path.
         */
        val text = runCatching { fetchText(spec, spec.url) }.getOrNull() ?: return null
        if (!Hls.isMaster(text)) return null

        /**
         * The highest-bandwidth variant is taken; no audio rendition for it means null.
         */
        val variant = Hls.variants(text, spec.url).maxByOrNull { it.bandwidth } ?: return null
        return Hls.audioRendition(text, spec.url, variant)?.let { (url, attrs) ->
            SplitAudio(variant, url, attrs)
        }
    }

    /** Builds the folder recorder for a split-audio plan, wired to this class's fetch and decrypt. */
    internal fun folderRecorder(
        folder: java.io.File,
        spec: StreamSpec,
        split: SplitAudio,
        onProgress: suspend (Long, String) -> Unit
    ) = HlsFolderRecorder(
        folder = folder,
        variant = split.variant,
        audioUrl = split.audioUrl,
        audioAttrs = split.audioAttrs,
        keepEncrypted = spec.drm != null,
        fetch = { url -> fetchBytes(spec, url) },
        decrypt = { data, key, iv, seq -> decrypt(data, key, iv, seq) },
        onProgress = onProgress
    )

    /** Whether a stream can be recorded at all: every format except Microsoft Smooth Streaming. */
    fun canRecord(spec: StreamSpec): Boolean = spec.mime != "application/vnd.ms-sstr+xml"

    /**
     * Whether a stream can be captured by [capture]: not DRM-protected, not DASH and not Smooth
     * Streaming.
     */
    fun canCapture(spec: StreamSpec): Boolean =
        spec.drm == null && spec.mime != "application/dash+xml" && spec.mime != "application/vnd.ms-sstr+xml"

    /**
     * Captures a stream straight into [target], recording it as HLS when it is a playlist and as a
     * progressive stream otherwise. It runs while [until] returns true. When [fromLiveEdge], the
     * first window of a live playlist, except its last two segments, is skipped.
     */
    suspend fun capture(
        spec: StreamSpec,
        target: CaptureTarget,
        until: () -> Boolean,
        fromLiveEdge: Boolean
    ) {
        // A declared HLS type is fetched directly; anything else is sniffed first.
        val firstText = if (spec.mime == "application/x-mpegURL") {
            fetchText(spec, spec.url)
        } else {
            probeHls(spec)
        }

        if (firstText != null) recordHls(spec, firstText, target, until, fromLiveEdge)
        else recordProgressive(spec, target, until)
    }

    /**
     * A plain HTTP stream only stops when [until] runs out. Bytes go straight to the sink as they
     * arrive; a dropped connection is reopened after a short pause, giving up after more than 20
     * failures in a row.
     */
    private suspend fun recordProgressive(spec: StreamSpec, session: CaptureTarget, until: () -> Boolean) {
        session.open("ts")
        val buf = ByteArray(64 * 1024)
        var failures = 0
        while (until()) {
            currentCoroutineContext().ensureActive()
            try {
                execute(spec, spec.url).use { resp ->
                    if (!resp.isSuccessful) throw IOException("Server answered HTTP ${resp.code}")
                    val input = resp.body?.byteStream() ?: throw IOException("Empty response")
                    while (until()) {
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buf)
                        // A clean end of stream doesn't count as a failure; the loop reopens the
                        // URL after the pause.
                        if (n < 0) break                 // stream ended
                        session.write(buf, n)
                        // Any chunk read resets the count, so only 21 failures in a row with no
                        // data in between give up.
                        failures = 0
                    }
                }
            } catch (e: IOException) {
                // If the coroutine was cancelled, this throws its CancellationException instead of
                // counting the IOException as a failure.
                currentCoroutineContext().ensureActive()
                if (++failures > 20) throw e
            }
            // The pause is skipped once time is up, so stopping isn't delayed by 2 s.
            if (until()) delay(2_000)
        }
    }

    /**
     * Records an HLS stream segment by segment, reloading a live playlist until [until] returns false
     * or the playlist ends. Segments are remembered by URI so a reloaded window isn't written twice.
     */
    private suspend fun recordHls(
        spec: StreamSpec,
        firstText: String,
        session: CaptureTarget,
        until: () -> Boolean,
        fromLiveEdge: Boolean
    ) {
        var playlistUrl = spec.url
        var text = firstText

        if (Hls.isMaster(text)) {
            playlistUrl = Hls.bestVariant(text, playlistUrl)
                ?: throw IOException("No playable stream in the playlist")
            text = fetchText(spec, playlistUrl)
        }

        var media = Hls.parseMedia(text, playlistUrl)
        // An init segment (EXT-X-MAP) means fragmented MP4, written once before the media
        // segments.
        session.open(if (media.mapUri != null) "mp4" else "ts")

        media.mapUri?.let { init -> session.write(fetchBytes(spec, init)) }

        val seen = LinkedHashSet<String>()
        // An ended playlist is always recorded from its first segment.
        if (fromLiveEdge && !media.ended) {
            // Start near the live edge: all but the last two segments count as already seen.
            media.segments.dropLast(2).forEach { seen.add(it.uri) }
        }

        // Key bytes by key URI, so each key is fetched once.
        val keys = HashMap<String, ByteArray>()
        var failures = 0

        while (true) {
            for (seg in media.segments) {
                currentCoroutineContext().ensureActive()
                // Checked per segment, so the end time can stop a capture mid-window.
                if (!until()) return
                if (!seen.add(seg.uri)) continue
                // A LinkedHashSet keeps insertion order, so first() is the oldest URI; past 3000
                // entries the oldest is forgotten.
                if (seen.size > 3000) seen.remove(seen.first())    // keep the set bounded

                try {
                    var bytes = fetchBytes(spec, seg.uri)
                    val key = seg.key
                    // On a DRM channel, segments with a method other than AES-128 are written as
                    // they arrive.
                    if (key != null && key.method != "NONE" && (key.method == "AES-128" || spec.drm == null)) {
                        if (key.method != "AES-128" || key.uri == null) {
                            // This is not an IOException, so it skips the failure budget and ends
                            // the capture instead of being retried.
                            throw IllegalStateException("Unsupported HLS encryption (${key.method})")
                        }
                        // Each key URI is fetched once and reused for later segments.
                        val material = keys.getOrPut(key.uri) { fetchBytes(spec, key.uri) }
                        bytes = decrypt(bytes, material, key.iv, seg.sequence)
                    }
                    session.write(bytes)
                    failures = 0
                } catch (e: IOException) {
                    // The count resets only after a segment is written, so 31 failures without a
                    // success end the recording.
                    if (++failures > 30) throw e
                }
            }

            if (media.ended || !until()) return
            // Waits half the target duration, clamped to 1–6 s: a 6 s target waits 3 s, a 20 s
            // target only 6 s.
            delay((media.targetDuration * 500L).coerceIn(1_000L, 6_000L))

            // Playlist reloads share the failure budget of the segment fetches.
            while (true) {
                try {
                    media = Hls.parseMedia(fetchText(spec, playlistUrl), playlistUrl)
                    break
                } catch (e: IOException) {
                    // A successful reload doesn't reset the count; only a written segment does.
                    if (++failures > 30) throw e
                    delay(2_000L)
                }
            }
        }
    }

    /**
     * Decrypts one AES-128 segment: an explicit IV (hex, up to 32 digits) is used as given; without
     * one, the IV is the segment's sequence number.
     */
    private fun decrypt(data: ByteArray, key: ByteArray, ivHex: String?, sequence: Long): ByteArray {
        val iv = ByteArray(16)
        val clean = ivHex?.removePrefix("0x")?.removePrefix("0X")
        if (clean == null || clean.length > 32) {
            // Without a usable IV the sequence number fills the last 8 bytes big-endian and the
            // first 8 stay zero: sequence 5 gives an IV of fifteen zero bytes then 0x05.
            for (i in 0 until 8) iv[15 - i] = (sequence ushr (8 * i)).toByte()
        } else {
            // An explicit IV is zero-padded on the left to 32 hex digits, so "0x1A" becomes
            // fifteen zero bytes then 0x1A.
            clean.padStart(32, '0').chunked(2).forEachIndexed { i, b -> iv[i] = b.toInt(16).toByte() }
        }
        // In Java, PKCS5Padding with AES's 16-byte blocks strips the PKCS#7 padding that AES-128
        // segments carry.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /**
     * Sniffs a URL: returns the playlist text if it is an HLS stream (by its content type or an
     * `#EXTM3U` start), null if it is something else.
     */
    private suspend fun probeHls(spec: StreamSpec): String? =
        execute(spec, spec.url).use { resp ->
            if (!resp.isSuccessful) throw IOException("Server answered HTTP ${resp.code}")
            val body = resp.body ?: return@use null
            val contentType = resp.header("Content-Type").orEmpty().lowercase()

            val input = BufferedInputStream(body.byteStream())
            // Marking before the 7-byte peek lets reset() put those bytes back, so the returned
            // text still starts with them.
            input.mark(16)
            val head = ByteArray(7)
            val n = input.read(head)
            input.reset()

            // A single read may return fewer than 7 bytes; then only the Content-Type can mark it
            // as HLS.
            val isHls = contentType.contains("mpegurl") || (n == 7 && String(head) == "#EXTM3U")
            if (!isHls) return@use null

            input.readBytes().decodeToString()
        }

    private suspend fun fetchText(spec: StreamSpec, url: String): String =
        fetchBytes(spec, url).decodeToString()

    internal suspend fun fetchBytes(spec: StreamSpec, url: String, range: String? = null): ByteArray =
        execute(spec, url, range).use { resp ->
            if (!resp.isSuccessful) throw IOException("Server answered HTTP ${resp.code}")
            resp.body?.bytes() ?: throw IOException("Empty response")
        }

    /** Builds and runs a request carrying the channel's headers. */
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun execute(spec: StreamSpec, url: String, range: String? = null): Response {
        val request = Request.Builder().url(url)
            .header("User-Agent", spec.header("User-Agent") ?: UserAgent.current)
        spec.headers.forEach { (k, v) ->
            if (!k.equals("User-Agent", ignoreCase = true)) request.header(k, v)
        }
        // Set after the channel headers, so a requested range replaces any Range they carry.
        if (range != null) request.header("Range", range)

        // call.execute() blocks; as soon as the coroutine's job is cancelled, the call is cancelled so
        // the blocked request ends too.
        val call = http.newCall(request.build())
        val onCancel = currentCoroutineContext().job.invokeOnCompletion(onCancelling = true) { call.cancel() }
        try {
            return call.execute()
        } finally {
            // Removes the completion handler once the call returns or fails, so it doesn't stay
            // registered on the job.
            onCancel.dispose()
        }
    }

    private fun fileName(rec: RecordingEntity): String {
        // Locale.US keeps the digits ASCII whatever the device language; the time is in the
        // device's zone.
        val date = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date(rec.start))
        // Characters outside letters, digits, space, dot, underscore and hyphen become "_": "News
        // 24 - Late: Q&A" gives "News 24 - Late_ Q_A". The label is cut to 80 characters.
        val label = "${rec.channelName} - ${rec.title}".replace(Regex("[^A-Za-z0-9 ._-]"), "_").take(80)
        // The id suffix keeps names apart when channel, title and minute match.
        return "${date}_${label.trim()}_${rec.id}"
    }

    /** Where [capture] writes a stream's bytes. */
    interface CaptureTarget {
        suspend fun open(extension: String)
        suspend fun write(bytes: ByteArray, length: Int = bytes.size)
    }

    /** One recording and the sink it is being written to. */
    internal inner class Session(var rec: RecordingEntity) : CaptureTarget {
        private var sink: RecordingSink? = null
        private var written = 0L
        private var lastUpdate = 0L

        override suspend fun open(extension: String) {
            val opened = storage.open(fileName(rec) + "." + extension)
            sink = opened
            rec = rec.copy(filePath = opened.location)
            dao.update(rec)
        }

        override suspend fun write(bytes: ByteArray, length: Int) {
            val output = sink?.output ?: return
            // The write blocks, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) { output.write(bytes, 0, length) }
            written += length
            val current = System.currentTimeMillis()
            // The size is saved at most every 10 s; close stores the final count.
            if (current - lastUpdate > 10_000L) {
                lastUpdate = current
                rec = rec.copy(sizeBytes = written)
                dao.update(rec)
            }
        }

        suspend fun close(error: String?) {
            var failure = error
            val current = sink
            val location = if (current == null) null else try {
                current.finish()
            } catch (e: Exception) {
                // A failure in finish is reported only when there was no earlier error, and the
                // sink's location is kept as the path.
                failure = failure ?: e.message
                current.location
            }
            rec = rec.copy(
                filePath = location ?: rec.filePath,
                status = when {
                    // Any written bytes make the recording "done", even with an error; the error
                    // is still stored alongside.
                    written > 0 -> "done"
                    failure != null -> "failed"
                    else -> "cancelled"
                },
                sizeBytes = written,
                error = failure
            )
            dao.update(rec)
        }
    }

    companion object {
        // Index files of folder recordings: a recording whose file is one of these is measured as
        // the whole folder.
        val FOLDER_INDEXES = setOf("manifest.mpd", "index.m3u8")
    }
}
