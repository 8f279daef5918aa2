package io.github.ixdenor.channelbox.system

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread

/**
 * A tiny web page on the local network where a phone can fill in a source. Each submitted form is
 * handed to [onForm] on the main thread, keyed type, name, url, server, user, pass, epg.
 */
class PhoneLink(private val onForm: (Map<String, String>) -> Unit) {

    private var server: ServerSocket? = null
    private val main = Handler(Looper.getMainLooper())

    /** Starts serving on this device's LAN address (loopback without one) and returns the page's URL. */
    fun start(): String {
        val ip = lanAddress() ?: InetAddress.getLoopbackAddress()
        val socket = ServerSocket(0, 8, ip)
        server = socket
        thread(isDaemon = true, name = "PhoneLink") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: IOException) { break }
                // One thread per connection, so an idle pre-connect from the browser can't hold up the form.
                thread(isDaemon = true) { client.use { runCatching { answer(it) } } }
            }
        }
        return "http://${ip.hostAddress}:${socket.localPort}/"
    }

    fun stop() {
        runCatching { server?.close() }
        server = null
    }

    private fun answer(client: Socket) {
        client.soTimeout = 15_000
        val input = BufferedInputStream(client.getInputStream())
        val method = readLine(input)?.substringBefore(' ') ?: return
        var length = 0
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            if (line.substringBefore(':').trim().equals("Content-Length", ignoreCase = true)) {
                length = line.substringAfter(':').trim().toIntOrNull() ?: 0
            }
        }
        val page = if (method == "POST") {
            val body = ByteArray(length.coerceIn(0, 64 * 1024))
            DataInputStream(input).readFully(body)
            val fields = parseForm(String(body, Charsets.UTF_8))
            main.post { onForm(fields) }
            SENT_PAGE
        } else {
            FORM_PAGE
        }
        val bytes = page.toByteArray(Charsets.UTF_8)
        val out = client.getOutputStream()
        out.write(
            ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
        )
        out.write(bytes)
        out.flush()
    }

    /** One header line without its CRLF, or null at end of stream. */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().removeSuffix("\r")
            sb.append(c.toChar())
        }
    }

    private fun parseForm(body: String): Map<String, String> =
        body.split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to
                URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    /** The first site-local IPv4 address of an up, non-loopback, non-tunnel interface. */
    private fun lanAddress(): InetAddress? =
        NetworkInterface.getNetworkInterfaces()?.asSequence().orEmpty()
            .filter { it.isUp && !it.isLoopback && !it.isPointToPoint }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }

    companion object {
        /** A black-on-white QR code of [text], one pixel per module (scale it up without filtering). */
        fun qrCode(text: String): Bitmap {
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
            val pixels = IntArray(m.width * m.height) { i ->
                if (m[i % m.width, i / m.width]) Color.BLACK else Color.WHITE
            }
            return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
        }

        private const val HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Channelbox</title>" +
            "<style>body{font-family:sans-serif;max-width:32em;margin:1em auto;padding:0 1em}" +
            "input[type=text],input[type=url],input[type=password]{width:100%;box-sizing:border-box;" +
            "padding:.6em;margin:.2em 0 .8em;font-size:1em}button{padding:.7em 2em;font-size:1em}</style></head><body>"

        private const val FORM_PAGE = HEAD +
            "<h2>Channelbox source</h2><form method=\"post\" action=\"/\" accept-charset=\"utf-8\">" +
            "<p><label><input type=\"radio\" name=\"type\" value=\"m3u\" checked> Playlist link (M3U)</label> " +
            "<label><input type=\"radio\" name=\"type\" value=\"xtream\"> Xtream Codes</label></p>" +
            "<label>Name<input type=\"text\" name=\"name\"></label>" +
            "<label>Playlist link (M3U)<input type=\"url\" name=\"url\"></label>" +
            "<label>Xtream server<input type=\"url\" name=\"server\"></label>" +
            "<label>Xtream username<input type=\"text\" name=\"user\" autocapitalize=\"off\"></label>" +
            "<label>Xtream password<input type=\"password\" name=\"pass\"></label>" +
            "<label>TV guide (XMLTV) link<input type=\"url\" name=\"epg\"></label>" +
            "<button type=\"submit\">Send to TV</button></form></body></html>"

        private const val SENT_PAGE = HEAD +
            "<h2>Sent</h2><p>Check your TV, then press Save there.</p><p><a href=\"/\">Back</a></p></body></html>"
    }
}
