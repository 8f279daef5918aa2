/*
 * Builds OkHttp clients from NetworkSettings, adding a default User-Agent, an optional HTTP or
 * SOCKS proxy and optional DNS-over-HTTPS, then runs downloads through such a client on the IO
 * dispatcher. The download helper ties the blocking call to coroutine cancellation and turns HTTP
 * failures and timeouts into readable IOExceptions, masking credentials in the URL with redact.
 * The caller's block gets the body stream and must finish reading it before returning, because the
 * response is closed afterwards. maybeGunzip can wrap that stream so gzip payloads are unpacked
 * transparently.
 */
package io.github.ixdenor.channelbox.data

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.Authenticator
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.util.zip.GZIPInputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Credentials
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps

// DNS choice -> (DoH endpoint, bootstrap IPs)
val DNS_PRESETS: LinkedHashMap<String, Pair<String, List<String>>> = linkedMapOf(
    "system" to ("System (your ISP)" to emptyList<String>()),
    "cloudflare" to ("https://cloudflare-dns.com/dns-query" to listOf("1.1.1.1", "1.0.0.1")),
    "google" to ("https://dns.google/dns-query" to listOf("8.8.8.8", "8.8.4.4")),
    "quad9" to ("https://dns.quad9.net/dns-query" to listOf("9.9.9.9", "149.112.112.112")),
    "adguard" to ("https://dns.adguard-dns.com/dns-query" to listOf("94.140.14.14", "94.140.15.15")),
    "custom" to ("" to emptyList<String>())
)

/**
 * Keys mirror DNS_PRESETS so a settings screen can show a label for each preset key.
 */
val DNS_LABELS: Map<String, String> = mapOf(
    "system" to "System (your ISP)",
    "cloudflare" to "Cloudflare 1.1.1.1",
    "google" to "Google 8.8.8.8",
    "quad9" to "Quad9",
    "adguard" to "AdGuard",
    "custom" to "Custom"
)

fun createHttpClient(net: NetworkSettings = NetworkSettings()): OkHttpClient {
    val b = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor { chain ->
            val req = if (chain.request().header("User-Agent") == null)
                // Only fills in the User-Agent when the request has none, so a header set per
                // request wins over UserAgent.current.
                chain.request().newBuilder().header("User-Agent", UserAgent.current).build()
            else chain.request()
            chain.proceed(req)
        }

    // Proxy (address is left unresolved so the proxy does the name lookup)
    if (net.proxyType != "none" && net.proxyHost.isNotBlank() && net.proxyPort in 1..65535) {
        val ptype = if (net.proxyType == "socks5") Proxy.Type.SOCKS else Proxy.Type.HTTP
        b.proxy(Proxy(ptype, InetSocketAddress.createUnresolved(net.proxyHost, net.proxyPort)))
        if (net.proxyUser.isNotBlank()) {
            if (ptype == Proxy.Type.HTTP) {
                val cred = Credentials.basic(net.proxyUser, net.proxyPass)
                // Returning null when the rejected request already carried Proxy-Authorization
                // stops OkHttp from retrying the same credentials in a loop after a 407.
                b.proxyAuthenticator { _, response ->
                    if (response.request.header("Proxy-Authorization") != null) null
                    else response.request.newBuilder().header("Proxy-Authorization", cred).build()
                }
            } else {
                // SOCKS credentials go through the JVM-wide default Authenticator, so each client
                // built this way replaces it for the whole process.
                Authenticator.setDefault(object : Authenticator() {
                    override fun getPasswordAuthentication() =
                        PasswordAuthentication(net.proxyUser, net.proxyPass.toCharArray())
                })
            }
        }
    }

    // DNS-over-HTTPS
    if (net.dns != "system") {
        val preset = DNS_PRESETS[net.dns]
        // An unknown key yields a null preset and a null URL, so the client keeps system DNS.
        // "custom" takes its endpoint from dnsCustomUrl instead.
        val urlStr = if (net.dns == "custom") net.dnsCustomUrl else preset?.first
        val url = urlStr?.toHttpUrlOrNull()
        if (url != null) {
            val ips = buildList {
                // Unparsable bootstrap entries are skipped. "custom" has no bootstrap IPs, so its
                // DoH host is itself resolved by the DoH client's default resolver.
                preset?.second?.forEach { runCatching { add(InetAddress.getByName(it)) } }
            }
            val doh = DnsOverHttps.Builder()
                .client(OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build())
                .url(url)
                .apply { if (ips.isNotEmpty()) bootstrapDnsHosts(ips) }
                .includeIPv6(false)
                .build()
            // Any DoH failure falls back to the system resolver, so lookups still work when the
            // DoH endpoint is unreachable.
            b.dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    try { doh.lookup(hostname) } catch (_: Exception) { Dns.SYSTEM.lookup(hostname) }
            })
        }
    }

    return b.build()
}

/**
 * Short explanations for common HTTP status codes, returned as a suffix
 * appended after the raw code.
 */
private fun httpHint(code: Int): String = when (code) {
    // For example, a 403 yields "Server answered HTTP 403 – the server refused the login …".
    401, 403 -> " – the server refused the login (check the username/password, or the account may be in use or expired)"
    404 -> " – the link wasn't found"
    in 500..599 -> " – the provider's server has a problem"
    else -> ""
}

/**
 * Downloads [url] and hands the response stream to [block].
 * Runs on IO dispatcher. Caller is responsible for the stream but we close the response.
 */
suspend fun <T> OkHttpClient.download(url: String, timeoutSeconds: Long = 0, block: (InputStream) -> T): T =
    withContext(Dispatchers.IO) {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            // The message uses the redacted URL so credentials in the query are not shown.
            throw IOException("Not a valid web address: ${redact(url)}")
        }
        // A positive timeout caps the whole call in a derived client that shares the original's
        // pool. With 0, only the 15 s connect and 60 s read timeouts apply.
        val c = if (timeoutSeconds > 0)
            this@download.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        else this@download
        val call = c.newCall(request)
        // Cancelling the coroutine must cancel the in-flight OkHttp call too.
        val watchdog = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (e: Throwable) {
                call.cancel()
                throw e
            }
        }
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw IOException("Server answered HTTP ${resp.code}${httpHint(resp.code)}")
                }
                val body = resp.body ?: throw IOException("Empty response")
                // The block must consume the stream here, because use closes the response as soon
                // as it returns.
                return@use block(body.byteStream())
            }
        } catch (e: IOException) {
            // If the coroutine was cancelled, this rethrows the CancellationException instead of
            // reporting the IOException caused by call.cancel().
            coroutineContext.ensureActive()
            // Socket and call timeouts surface as InterruptedIOException subclasses and are mapped
            // to one message.
            if (e is InterruptedIOException) {
                throw IOException("The server took too long to answer")
            }
            throw e
        } finally {
            // Cancelling the watchdog child is required, otherwise withContext would wait for it
            // forever.
            watchdog.cancel()
        }
    }

/**
 * Peeks at the first two bytes and wraps in GZIPInputStream if the payload is gzip.
 */
fun maybeGunzip(input: InputStream): InputStream {
    // The buffer supports mark/reset, so the two peeked bytes are not lost. Empty input reads -1
    // twice and is returned unwrapped.
    val stream = BufferedInputStream(input, 65536)
    stream.mark(2)
    val b1 = stream.read()
    val b2 = stream.read()
    stream.reset()
    // 0x1f 0x8b is the gzip magic header. Any other start is passed through as plain data.
    return if (b1 == 0x1f && b2 == 0x8b) GZIPInputStream(stream, 65536) else stream
}

/** Strip credentials from a URL for safe logging / error display. */
fun redact(url: String): String =
    url.replace(Regex("(?i)(password|username)=[^&]*"), "$1=***")
        .substringBefore("/live/")
