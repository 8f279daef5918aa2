package io.github.ixdenor.channelbox.player

import io.github.ixdenor.channelbox.data.Recorder
import io.github.ixdenor.channelbox.data.StreamSpec
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Timeshift buffering: a background capture of the stream into [dir], so pausing or seeking can
 * be served from disk. Streams with split audio are buffered into an HLS copy instead of one
 * growing file. Failures are recorded in [lastError] rather than thrown.
 *
 * Buffering stops once the time cap, the size cap or the usable-space floor is reached.
 */
class Timeshift(
    private val dir: File,
    private val recorder: Recorder,
) {
    /** The growing buffer file (live mode) or the playlist (HLS mode). */
    @Volatile var file: File? = null
        private set

    /** Whether [file] is a playlist (HLS buffer) rather than a growing live file. */
    @Volatile var isPlaylist: Boolean = false
        private set

    private var job: Job? = null

    /** Message of the last buffering failure, or null. */
    @Volatile var lastError: String? = null
        private set

    /** The running buffer's wall-clock start. */
    var startedAt: Long = 0L
        private set

    /** A live buffer is actively being written for this stream. */
    @Volatile var writing: Boolean = false
        private set

    /** Whether a buffering job has been started and not stopped. */
    val active: Boolean
        get() = job != null

    /** Buffering can run alongside this stream's playback. */
    fun canBuffer(spec: StreamSpec): Boolean = recorder.canCapture(spec)

    /**
     * Starts buffering into [dir]. Streams without split audio get one append-only live file;
     * the others get an HLS copy. Both run under the same time, size and free-space guards.
     */
    fun start(spec: StreamSpec, scope: CoroutineScope) {
        // Cancels any earlier job and empties the directory first, so a restart never keeps the
        // previous buffer's file or flags.
        stop()
        dir.mkdirs()
        dir.listFiles()?.forEach { it.deleteRecursively() }
        startedAt = System.currentTimeMillis()
        writing = true
        lastError = null
        isPlaylist = false
        job = scope.launch(Dispatchers.IO) {
            // A failed split-audio lookup counts as no split audio, so buffering falls back to the
            // single live file.
            val audio = runCatching { recorder.splitAudio(spec) }.getOrNull()
            if (audio == null) {
                // Single growing file, appended as bytes arrive.
                var out: OutputStream? = null
                var size = 0L
                try {
                    // The lambda allows capture only while under 7,200,000 ms (2 h), under
                    // MAX_BYTES written and above the free-space floor.
                    recorder.capture(
                        spec,
                        object : Recorder.CaptureTarget {
                            override suspend fun open(extension: String) {
                                // A job stopped meanwhile opens nothing: the directory may hold a new buffer.
                                ensureActive()
                                val target = File(dir, "buffer.$extension")
                                out = FileOutputStream(target)
                                // Published only after the stream is open, so hasEnough stays
                                // false until writing can begin.
                                file = target
                            }

                            override suspend fun write(bytes: ByteArray, length: Int) {
                                out?.let { it.write(bytes, 0, length); it.flush() }
                                size += length.toLong()
                            }
                        },
                        { System.currentTimeMillis() - startedAt < MAX_MS && size < MAX_BYTES && dir.usableSpace > MIN_FREE_BYTES },
                        true,
                    )
                } catch (e: CancellationException) {
                    // Rethrown so a cancel from stop() is not recorded as a buffering failure.
                    throw e
                } catch (e: Exception) {
                    if (isActive) lastError = e.message ?: e.javaClass.simpleName
                } finally {
                    if (isActive) writing = false
                    // A close failure is ignored so it cannot replace the error recorded above.
                    runCatching { out?.close() }
                }
            } else {
                try {
                    // Buffer straight into an HLS copy.
                    val hls = recorder.folderRecorder(File(dir, "hls"), spec, audio) { _, playlist ->
                        if (file == null && isActive) { isPlaylist = true; file = File(playlist) }
                    }
                    // Same guards as the live branch, but the size counts the HLS writer's
                    // bytesWritten.
                    hls.run { System.currentTimeMillis() - startedAt < MAX_MS && hls.bytesWritten < MAX_BYTES && dir.usableSpace > MIN_FREE_BYTES }
                    // Finalize the playlists so the stopped buffer stays playable.
                    runCatching { hls.writePlaylists(true) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (isActive) lastError = e.message ?: e.javaClass.simpleName
                } finally {
                    if (isActive) writing = false
                }
            }
        }
    }

    /** Stops buffering and removes the files. */
    fun stop() {
        // Cleared here, not by the cancelled job: its finally block may only run once a new buffer
        // has started, and a stopped job leaves the flags, the file and the error alone.
        job?.cancel(); job = null; writing = false
        file = null
        isPlaylist = false
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Whether enough has been buffered to seek into: the playlist exists, or the live file
     * holds at least 64 KiB.
     */
    fun hasEnough(): Boolean {
        val f = file ?: return false
        // A playlist counts as enough once it exists; a live file needs 65,536 bytes.
        return if (isPlaylist) f.exists()
        else f.length() >= 64L * 1024
    }

    /**
     * MAX_BYTES is 6 GB in decimal units; MIN_FREE_BYTES is 500 MB.
     */
    companion object {
        /** Size cap of the buffer. */
        const val MAX_BYTES: Long = 6_000_000_000

        /** Wall-clock cap of the buffer. */
        const val MAX_MS: Long = 2 * 60 * 60 * 1000L

        /** Buffering stops once the usable space of [dir] falls to this floor. */
        const val MIN_FREE_BYTES: Long = 500_000_000
    }
}
