/*
 * Chooses where a recording goes from the storage settings and returns a RecordingSink; the caller
 * writes to its output stream and then calls finish(), which closes the stream and returns the
 * final location. Local and removable targets write straight to a file. The SMB target holds a
 * share connection open until finish. The WebDAV target writes to a local temp file and uploads it
 * with a PUT only in finish. delete() tells the location forms apart by prefix. describe and test
 * check a settings object passed in, while open, folderFor and delete read the current settings.
 */
package io.github.ixdenor.channelbox.data

import android.content.Context
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/** Where recordings go. */
class RecordingStorage(
    private val context: Context,
    private val http: OkHttpClient,
    private val settings: SettingsStore,
) {
    /** This device's own recording folder; falls back to internal files if there is no external storage. */
    fun localDirectory(): File {
        val dir = context.getExternalFilesDir("recordings") ?: File(context.filesDir, "recordings")
        // The mkdirs result is ignored; an existing folder is fine, and a failure shows up only
        // when a file is opened inside it.
        dir.mkdirs()
        return dir
    }

    /** Removable volumes (USB sticks, SD cards …); index 0, internal shared storage, is skipped. */
    fun removableDirectories(): List<File> {
        // Volumes that are not available come back as null and are dropped after the skip, so
        // removableIndex counts only mounted ones: for [internal, null, sd2], index 0 is sd2.
        val dirs = context.getExternalFilesDirs("recordings").drop(1).filterNotNull()
        dirs.forEach { it.mkdirs() }
        return dirs
    }

    /**
     * An unknown type is described as local storage, and an index past the end reads as not found.
     */
    suspend fun describe(st: StorageSettings): String = when (st.type) {
        "webdav" -> "WebDAV · " + st.davUrl
        "smb" -> "Network share · \\\\${st.smbHost}\\${st.smbShare}\\${st.smbPath}"
        "removable" -> {
            val root = removableDirectories().getOrNull(st.removableIndex)
            if (root != null) "USB / SD card · ${humanSize(root.usableSpace)} free" else "USB / SD card not found"
        }
        else -> "This box · ${humanSize(localDirectory().usableSpace)} free"
    }

    /** Open a recording destination for [fileName]; the [RecordingSink] says where it landed. */
    suspend fun open(fileName: String): RecordingSink = withContext(Dispatchers.IO) {
        // Settings are read once here, so a sink keeps its target even if the settings change
        // during a recording.
        val st = settings.current().storage
        when (st.type) {
            "webdav" -> WebDavSink(st, File(localDirectory(), fileName))
            "removable" -> {
                // A missing drive fails the recording here, whereas folderFor falls back to local
                // storage.
                val root = removableDirectories().getOrNull(st.removableIndex)
                    ?: throw IOException("The USB drive / SD card isn't connected")
                LocalSink(File(root, fileName))
            }
            "smb" -> SmbSink(st, fileName)
            else -> LocalSink(File(localDirectory(), fileName))
        }
    }

    private class LocalSink(val file: File) : RecordingSink {
        override val location = file.path
        /**
         * Append mode means reopening an existing name continues that file instead of truncating
         * it.
         */
        override val output: OutputStream = BufferedOutputStream(FileOutputStream(file, true), 256 * 1024)

        override suspend fun finish(): String {
            // Flush and close errors are swallowed, so the location is returned even if the last
            // bytes were lost.
            withContext(Dispatchers.IO) { runCatching { output.flush(); output.close() } }
            return location
        }
    }

    private class SmbSink(st: StorageSettings, fileName: String) : RecordingSink {
        /**
         * The connection is opened in the constructor and stays open until finish() closes it.
         */
        private val conn = Smb.connect(st)
        private val path = Smb.join(st.smbPath, fileName)
        private val file: com.hierynomus.smbj.share.File = try {
            Smb.ensureFolder(conn.share, st.smbPath)
            // FILE_OVERWRITE_IF creates the file, or truncates one already at that path.
            conn.share.openFile(
                path,
                EnumSet.of(AccessMask.GENERIC_WRITE),
                null,
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OVERWRITE_IF,
                null,
            )
        } catch (e: Exception) {
            // The connection opened above is closed when the folder or the file can't be made.
            conn.close()
            throw e
        }
        override val location = "smb://${st.smbHost}/${st.smbShare}/${path.replace('\\', '/')}"
        override val output: OutputStream = BufferedOutputStream(file.outputStream, 512 * 1024)

        override suspend fun finish(): String {
            // The buffer is flushed before the remote file is closed, and the connection is closed
            // last; only a connection close error propagates.
            withContext(Dispatchers.IO) {
                runCatching { output.flush(); output.close() }
                runCatching { file.close() }
                conn.close()
            }
            return location
        }
    }

    /**
     * This class is inner so it can reach the shared http client.
     */
    private inner class WebDavSink(st: StorageSettings, private val temp: File) : RecordingSink {
        private val url = st.davUrl.trimEnd('/') + "/" + temp.name
        private val auth = Credentials.basic(st.davUser, st.davPass)
        override val location = temp.path
        override val output: OutputStream = BufferedOutputStream(FileOutputStream(temp, true), 256 * 1024)

        override suspend fun finish(): String = withContext(Dispatchers.IO) {
            runCatching { output.flush(); output.close() }
            // Empty recordings are not uploaded and stay at the local temp path.
            if (temp.length() == 0L) return@withContext location
            // A write timeout of 0 disables it for long uploads, while the server gets five
            // minutes to answer.
            val client = http.newBuilder()
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .build()
            val response = client.newCall(
                Request.Builder().url(url).put(temp.asRequestBody("video/mp2t".toMediaType()))
                    .header("Authorization", auth).build(),
            ).execute()
            // The status stays readable after close; on failure the temp file is kept, and on
            // success it is deleted and the URL is returned.
            response.close()
            if (!response.isSuccessful) throw IOException("Upload to WebDAV failed (HTTP ${response.code}) – kept on this box")
            temp.delete()
            url
        }
    }

    /** Folder [name] under the current recording root (the chosen removable drive if present,
     *  otherwise this device's own storage), created. */
    suspend fun folderFor(name: String): File = withContext(Dispatchers.IO) {
        val st = settings.current().storage
        // A missing removable drive falls back to this device's own folder.
        val base = if (st.type == "removable")
            removableDirectories().getOrNull(st.removableIndex) ?: localDirectory()
        else localDirectory()
        File(base, name).apply { mkdirs() }
    }

    /** Delete a recording file wherever it lives; failures are ignored. */
    suspend fun delete(location: String): Unit = withContext(Dispatchers.IO) {
        val st = settings.current().storage
        when {
            // Credentials come from the current settings, not from those in force when the file
            // was recorded.
            location.startsWith("smb://") -> runCatching {
                Smb.connect(st).use { it.share.rm(Smb.pathOf(location)) }
            }
            location.startsWith("http") -> runCatching {
                http.newCall(
                    Request.Builder().url(location).delete()
                        .header("Authorization", Credentials.basic(st.davUser, st.davPass)).build(),
                ).execute().close()
            }
            else -> runCatching {
                val f = File(location)
                // If the name is one of the folder index names, the whole enclosing folder is
                // deleted instead of the single file.
                if (Recorder.FOLDER_INDEXES.contains(f.name)) f.parentFile?.deleteRecursively() else f.delete()
            }
        }
    }
    /** Probe [st] without recording — null = reachable/ready, otherwise the why. */
    suspend fun test(st: StorageSettings): String? = withContext(Dispatchers.IO) {
        try {
            when (st.type) {
                "webdav" -> {
                    // A PROPFIND with Depth 0 on the collection checks reachability and
                    // credentials without listing its contents.
                    val response = http.newCall(
                        Request.Builder().url(st.davUrl.trimEnd('/') + "/").method("PROPFIND", null)
                            .header("Depth", "0")
                            .header("Authorization", Credentials.basic(st.davUser, st.davPass)).build(),
                    ).execute()
                    response.close()
                    if (!response.isSuccessful) throw java.io.IOException("Server answered HTTP ${response.code}")
                    null
                }
                "smb" -> {
                    // This test also creates the configured folder if it does not exist.
                    Smb.connect(st).use { Smb.ensureFolder(it.share, st.smbPath) }
                    null
                }
                "removable" -> {
                    if (removableDirectories().getOrNull(st.removableIndex) == null)
                        throw java.io.IOException("No USB drive / SD card found")
                    null
                }
                else -> null
            }
        } catch (e: Exception) {
            // Exceptions without a message are reported by their class name.
            e.message ?: e.javaClass.simpleName
        }
    }

    /**
     * Sizes use decimal units: 1_500_000_000 gives "1.5 GB", and 999_999_999 gives "1000 MB".
     */
    private fun humanSize(bytes: Long): String =
        if (bytes >= 1_000_000_000) "%.1f GB".format(Locale.US, bytes / 1e9) else "%.0f MB".format(Locale.US, bytes / 1e6)
}
