package io.github.ixdenor.channelbox.data

import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.Share
import com.hierynomus.security.bc.BCSecurityProvider
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit

/** SMB helpers: connecting to a share and building paths inside it. */
object Smb {
    /** A connected share. [close] tears the whole stack down, best-effort in reverse order. */
    class Conn(
        val client: SMBClient,
        val connection: Connection,
        val session: Session,
        val share: DiskShare,
    ) : Closeable {
        override fun close() {
            runCatching { share.close() }
            runCatching { session.close() }
            runCatching { connection.close() }
            runCatching { client.close() }
        }
    }

    /** Connects and authenticates. Blocking TCP: run it off the main thread. */
    @Throws(IOException::class)
    fun connect(st: StorageSettings): Conn {
        if (st.smbHost.isBlank() || st.smbShare.isBlank()) {
            throw IOException("Enter the server and share name")
        }
        val cfg = SmbConfig.builder()
            .withSecurityProvider(BCSecurityProvider())
            .withTimeout(30, TimeUnit.SECONDS)
            .withSoTimeout(60, TimeUnit.SECONDS)
            .build()
        val client = SMBClient(cfg)
        val host = st.smbHost.substringBefore(':')
        val port = st.smbHost.substringAfter(':', "").toIntOrNull()
        val connection = if (port != null) client.connect(host, port) else client.connect(host)
        val auth = if (st.smbUser.isBlank()) {
            AuthenticationContext.anonymous()
        } else {
            AuthenticationContext(
                st.smbUser,
                st.smbPass.toCharArray(),
                st.smbDomain.ifBlank { null },
            )
        }
        // A refused login or share closes the client, which closes its connection too.
        try {
            val session = connection.authenticate(auth)
            val share = session.connectShare(st.smbShare) as? DiskShare
                ?: throw IOException("${st.smbShare} isn't a folder share")
            return Conn(client, connection, session, share)
        } catch (e: Exception) {
            client.close()
            throw e
        }
    }

    /** Joins a remote folder and a file name with backslashes (SMB's separator, forward slashes too). */
    fun join(folder: String, name: String): String =
        listOf(folder.trim('\\', '/'), name).filter { it.isNotEmpty() }.joinToString("\\")
            .replace('/', '\\')

    /** Creates every missing segment of [folder], so mkdir of "Movies\X" works on a bare share. */
    fun ensureFolder(share: DiskShare, folder: String) {
        var cur = ""
        for (part in folder.split('\\', '/').filter { it.isNotBlank() }) {
            cur = if (cur.isEmpty()) part else "$cur\\$part"
            if (!share.folderExists(cur)) share.mkdir(cur)
        }
    }

    /** "smb://server/share/Movies/X" -> "Movies\X" (the backslash path inside the share). */
    fun pathOf(location: String): String =
        location.removePrefix("smb://").split('/').drop(2).joinToString("\\")
}
