package io.github.ixdenor.channelbox.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile

/**
 * A DataSource that reads a file while another writer may still be appending to it, waiting at
 * the end-of-file boundary for bytes that do not exist yet.
 */
class GrowingFileDataSource(
    private val file: File,
    /** True while the producer may still be appending. Must turn false only after the final byte. */
    private val growing: () -> Boolean,
) : BaseDataSource(false) {

    private var raf: RandomAccessFile? = null
    private var uri: Uri? = null

    /** Reported as unknown length (C.LENGTH_UNSET): the file is by definition incomplete. */
    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        val input = RandomAccessFile(file, "r")
        // Seeking past the current end is allowed. Reads then wait until the file grows past that
        // point.
        input.seek(dataSpec.position)
        raf = input
        transferStarted(dataSpec)
        return C.LENGTH_UNSET.toLong()
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // A source that is closed or was never opened reports end of input.
        val input = raf ?: return C.RESULT_END_OF_INPUT
        var waitedMs = 0L
        while (true) {
            // At the current end, read returns -1, never 0, since length is positive here.
            val count = input.read(buffer, offset, length)
            if (count > 0) {
                bytesTransferred(count)
                return count
            }
            // EOF. Don't read it as end-of-stream while the producer may still append — wait.
            if (!growing()) return C.RESULT_END_OF_INPUT
            // The wait is counted per read call: about 750 sleeps of 40 ms without new bytes
            // before giving up.
            if (waitedMs > 30_000) throw IOException("The pause buffer stopped growing")
            try {
                Thread.sleep(40)
            } catch (e: InterruptedException) {
                // Surface the interruption as an InterruptedIOException.
                throw InterruptedIOException()
            }
            waitedMs += 40
        }
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        // Close errors are ignored so that transferEnded still runs.
        runCatching { raf?.close() }
        raf = null
        // uri is set only by a successful open, so transferEnded follows exactly one
        // transferStarted.
        if (uri != null) {
            uri = null
            transferEnded()
        }
    }
}
