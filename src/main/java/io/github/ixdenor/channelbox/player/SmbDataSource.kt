/*
 * Streams a recording from an SMB share as a media3 data source: open connects and opens the file,
 * read pulls bytes at the tracked offset, and close releases both. The position and remaining
 * fields are state that open sets and each read advances. A read before a successful open returns
 * end of input, because the file is still null. The Factory gives each caller a fresh instance
 * bound to the same settings supplier.
 */
package io.github.ixdenor.channelbox.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.File
import io.github.ixdenor.channelbox.data.Smb
import io.github.ixdenor.channelbox.data.StorageSettings
import java.io.IOException
import java.util.EnumSet

/** Random-access reads of a recording out of an SMB share. The URI has the form
 *  `smb://host/share/path`, so `open` rebuilds a connection config from the current storage settings,
 *  taking host and share from the URI. */
class SmbDataSource(private val storage: () -> StorageSettings) : BaseDataSource(/* isNetwork = */ true) {
    private var conn: Smb.Conn? = null
    private var file: File? = null
    private var uri: Uri? = null
    private var position = 0L
    private var remaining = 0L
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val u = dataSpec.uri
        uri = u
        // smb://host/<share>/<path> -> host + share, resolved over the current storage config.
        val settings = storage()
        val parts = u.toString().removePrefix("smb://").split('/')
        val cfg = settings.copy(smbHost = parts.getOrElse(0) { settings.smbHost },
                                smbShare = parts.getOrElse(1) { settings.smbShare })
        try {
            val c = Smb.connect(cfg)
            conn = c
            val f = c.share.openFile(Smb.pathOf(u.toString()), EnumSet.of(AccessMask.GENERIC_READ),
                null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)
            file = f
            val size = f.fileInformation.standardInformation.endOfFile
            position = dataSpec.position
            // With no explicit length, a 1000-byte file opened at position 400 leaves 600 bytes to
            // read. A position past the end gives a negative value, which the next line rejects.
            remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else size - position
            if (remaining < 0) throw IOException("Position beyond end of file")
        } catch (e: Exception) {
            // Releases any connection or file that was already opened. The opened flag is still
            // false here, so no transferEnded is reported.
            close()
            throw IOException("Can't open recording on the network share: ${e.message}", e)
        }
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val f = file ?: return C.RESULT_END_OF_INPUT
        // Caps the request at what is left, so a read never goes past the requested range.
        val toRead = minOf(length.toLong(), remaining).toInt()
        val read = try { f.read(buffer, position, offset, toRead) } catch (e: Exception) { throw IOException(e) }
        // A zero or negative count from the share ends the stream, even if remaining is still
        // positive.
        if (read <= 0) return C.RESULT_END_OF_INPUT
        position += read; remaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        runCatching { file?.close() }
        file = null
        conn?.close(); conn = null
        uri = null
        // Only an open that reached transferStarted is ended, so listeners see matched pairs.
        if (opened) { opened = false; transferEnded() }
    }

    class Factory(private val storage: () -> StorageSettings) : DataSource.Factory {
        override fun createDataSource(): DataSource = SmbDataSource(storage)
    }
}
