package io.github.ixdenor.channelbox.data

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** Checks the release feed for a newer version, downloads its APK and hands it to the package installer. */
class Updater(private val context: Context, private val http: OkHttpClient) {

    /** The "latest release" JSON (GitHub API shape); a run points this at a stand-in with -Dchannelbox.feed=URL. */
    var feedUrl = System.getProperty("channelbox.feed") ?: "https://api.github.com/repos/ixdenor/channelbox/releases/latest"

    val currentVersion: String = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "0"

    /** The latest published release, or null when it has no APK attached. */
    suspend fun latest(): ReleaseInfo? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(feedUrl).header("Accept", "application/vnd.github+json").build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Update check failed: HTTP ${resp.code}")
            val root = Json.parseToJsonElement(resp.body?.string().orEmpty()) as? JsonObject
                ?: throw IOException("Unexpected release feed")
            val apk = (root["assets"] as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
                .firstOrNull { str(it, "name")?.endsWith(".apk", ignoreCase = true) == true }
                ?: return@use null
            val tag = str(root, "tag_name") ?: return@use null
            ReleaseInfo(
                version = tag.removePrefix("v"),
                title = str(root, "name")?.takeIf { it.isNotBlank() } ?: tag,
                notes = str(root, "body").orEmpty(),
                apkUrl = str(apk, "browser_download_url")?.let { resp.request.url.resolve(it)?.toString() } ?: return@use null,
                apkSize = str(apk, "size")?.toLongOrNull() ?: 0L,
            )
        }
    }

    /** Whether [release] is a higher dotted version than the installed one, e.g. "v1.10" > "1.9.2". */
    fun isNewer(release: ReleaseInfo): Boolean {
        val new = parts(release.version)
        val cur = parts(currentVersion)
        for (i in 0 until maxOf(new.size, cur.size)) {
            val a = new.getOrElse(i) { 0 }
            val b = cur.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    /** Whether this app may install APKs ("Install unknown apps" from API 26). */
    fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Opens the "Install unknown apps" settings page for this app; false when there is none. */
    fun openInstallPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /** Downloads the release's APK into the app's files dir, reporting 0–100 to [onProgress]. */
    suspend fun download(release: ReleaseInfo, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "update.apk")
        http.newCall(Request.Builder().url(release.apkUrl).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Download failed: HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Download failed: empty response")
            val total = body.contentLength().takeIf { it > 0 } ?: release.apkSize
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var last = -1
                    while (true) {
                        ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val pct = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else 0
                        if (pct != last) { last = pct; onProgress(pct) }
                    }
                }
            }
        }
        file
    }

    /** Writes [file] into a package installer session and commits it; the system then asks the user. */
    fun install(file: File) {
        registerResultReceiver()
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(file.length())
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            file.inputStream().use { input ->
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            // The installer fills in the status extras, so the PendingIntent must be mutable from API 31.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val result = Intent(ACTION_INSTALL_RESULT).setPackage(context.packageName)
            val pending = PendingIntent.getBroadcast(context, id, result, PendingIntent.FLAG_UPDATE_CURRENT or mutable)
            session.commit(pending.intentSender)
        }
    }

    private var receiverRegistered = false

    /** Shows the installer's confirmation screen when the committed session asks for the user. */
    private fun registerResultReceiver() {
        if (receiverRegistered) return
        receiverRegistered = true
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        val filter = IntentFilter(ACTION_INSTALL_RESULT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.applicationContext.registerReceiver(receiver, filter)
        }
    }

    private fun parts(version: String): List<Int> =
        version.trim().removePrefix("v").removePrefix("V").split('.')
            .map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    private fun str(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private companion object {
        const val ACTION_INSTALL_RESULT = "io.github.ixdenor.channelbox.INSTALL_RESULT"
    }
}
