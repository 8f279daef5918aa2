// Stand-in for an IPTV provider, which can't be had here: one local HTTP server (the JDK's
// com.sun.net.httpserver) that answers an Xtream Codes panel's player_api.php actions, get.php and
// xmltv.php, and serves a plain M3U playlist, an XMLTV guide, posters and logos (PNGs drawn in code),
// short HLS streams (.m3u8, live and on demand) and the same as MPEG-TS (endless live, progressive
// titles), all cut from the three 2-second segments beside this file (seg0-2.ts, made once with
// Debian's ffmpeg from its test pattern without B-frames and a tone whose audio ends within the 2
// seconds, so that segments put one after another run on without overlapping). Every answer is computed from the small
// catalogue below. Not part of the app: see the README.
package provider

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** The provider's catalogue: live channels, movies and series, each in a named category. */
object Catalog {
    class Channel(val id: Int, val name: String, val category: String)
    class Movie(val id: Int, val title: String, val category: String, val year: Int, val minutes: Int)
    class Episode(val id: Int, val season: Int, val number: Int, val title: String)
    class Show(val id: Int, val title: String, val category: String, val year: Int, episodesPerSeason: List<Int>) {
        val episodes = episodesPerSeason.flatMapIndexed { s, count ->
            (1..count).map { e -> Episode(id * 100 + (s + 1) * 10 + e, s + 1, e, EPISODE_TITLES[(s + e - 1) % EPISODE_TITLES.size]) }
        }
    }

    private val EPISODE_TITLES = listOf("Arrival", "The Storm", "Low Tide", "Night Watch", "Homecoming")

    val channels = listOf(Channel(1, "Stub News", "News"), Channel(2, "Stub Weather", "News"), Channel(3, "Stub Sport", "Sport"))
    val movies = listOf(
        Movie(101, "Red Planet", "Action", 2019, 3),
        Movie(102, "Blue Harbour", "Action", 2021, 4),
        Movie(103, "Green Valley", "Drama", 2020, 3),
        Movie(104, "Yellow Kite", "Kids", 2022, 2),
    )
    val shows = listOf(
        Show(201, "The Lighthouse", "Drama", 2018, listOf(3, 2)),
        Show(202, "Office Hours", "Comedy", 2023, listOf(2)),
    )

    /** An episode's runtime. */
    const val EPISODE_MINUTES = 2

    /** Category ids are positions in the list of distinct names, from 1. */
    fun categories(names: List<String>) = names.distinct().mapIndexed { i, n -> (i + 1).toString() to n }
    fun categoryId(names: List<String>, name: String) = (names.distinct().indexOf(name) + 1).toString()
}

/**
 * The server: [user] and [pass] are the Xtream login it accepts; [media] is the folder that holds
 * the MPEG-TS segments (seg0.ts, seg1.ts, …, each [SEGMENT_SECONDS] long).
 */
class StubProvider(
    private val port: Int = 8080,
    private val host: String = "0.0.0.0",
    private val user: String = "demo",
    private val pass: String = "demo",
    private val media: File = File("stubs/provider"),
) {
    private val files = ConcurrentHashMap<Int, ByteArray>()
    private val segments = (0 until 10).map { File(media, "seg$it.ts") }.takeWhile { it.isFile }.map { it.readBytes() }
    private lateinit var server: HttpServer
    val boundPort get() = server.address.port

    fun start(): StubProvider {
        require(segments.isNotEmpty()) { "no MPEG-TS segments (seg0.ts, …) in ${media.absolutePath}" }
        server = HttpServer.create(InetSocketAddress(host, port), 0)
        server.createContext("/") { ex -> ex.use { answer(it) } }
        // A thread per request: a live stream holds its own for as long as it is watched.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$boundPort")
        val loggedIn = q["username"] == user && q["password"] == pass
        when {
            path == "/player_api.php" -> send(ex, "application/json", if (loggedIn) api(base, q).toString() else """{"user_info":{"auth":0}}""")
            path == "/get.php" && loggedIn -> send(ex, "audio/x-mpegurl", m3u(base, xtream = true))
            path == "/xmltv.php" && loggedIn || path == "/guide.xml" -> send(ex, "application/xml", guide(System.currentTimeMillis()))
            path == "/list.m3u" -> send(ex, "audio/x-mpegurl", m3u(base, xtream = false))
            path.startsWith("/poster/") && path.endsWith(".png") -> send(ex, "image/png", poster(path.substringAfterLast('/').removeSuffix(".png")))
            path.startsWith("/seg/") -> segments.getOrNull(path.substringAfterLast('/').removeSuffix(".ts").toIntOrNull() ?: -1)
                ?.let { send(ex, "video/mp2t", it) } ?: send(ex, "text/plain", "not found", 404)
            path.startsWith("/live/seg/") -> send(ex, "video/mp2t", liveSegment(path.substringAfterLast('/').removeSuffix(".ts").toLongOrNull() ?: 0))
            path.startsWith("/live/") && path.endsWith(".m3u8") -> send(ex, HLS, livePlaylist(System.currentTimeMillis()))
            path.startsWith("/live/") -> liveStream(ex)
            path.startsWith("/movie/") || path.startsWith("/series/") || path.startsWith("/vod/") || path.startsWith("/timeshift/") -> {
                val minutes = minutesOf(path.substringAfterLast('/').substringBefore('.').toIntOrNull())
                if (path.endsWith(".m3u8")) send(ex, HLS, vodPlaylist(minutes)) else sendFile(ex, files.getOrPut(minutes) { vodFile(minutes) })
            }
            else -> send(ex, "text/plain", "not found", 404)
        }
    }

    private fun send(ex: HttpExchange, type: String, body: String, code: Int = 200) = send(ex, type, body.toByteArray(), code)

    private fun send(ex: HttpExchange, type: String, body: ByteArray, code: Int = 200) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    /** A whole file, or the byte range asked for (players seek in a progressive stream that way). */
    private fun sendFile(ex: HttpExchange, body: ByteArray) {
        val range = Regex("""bytes=(\d+)-(\d*)""").find(ex.requestHeaders.getFirst("Range").orEmpty())
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range == null) return send(ex, "video/mp2t", body)
        val from = range.groupValues[1].toInt().coerceAtMost(body.size)
        val to = (range.groupValues[2].toIntOrNull() ?: (body.size - 1)).coerceAtMost(body.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
        send(ex, "video/mp2t", body.copyOfRange(from, to + 1), 206)
    }

    // ---- Xtream player_api.php ----

    private fun api(base: String, q: Map<String, String>): JsonElement {
        val liveCats = Catalog.channels.map { it.category }
        val movieCats = Catalog.movies.map { it.category }
        val showCats = Catalog.shows.map { it.category }
        return when (q["action"]) {
            null -> obj(
                "user_info" to obj("username" to user, "auth" to 1, "status" to "Active", "max_connections" to "1"),
                "server_info" to obj("url" to base.removePrefix("http://").substringBefore(':'), "port" to boundPort.toString(), "timezone" to "UTC"),
            )
            "get_live_categories" -> categories(liveCats)
            "get_vod_categories" -> categories(movieCats)
            "get_series_categories" -> categories(showCats)
            "get_live_streams" -> JsonArray(Catalog.channels.map {
                obj(
                    "num" to it.id, "name" to it.name, "stream_type" to "live", "stream_id" to it.id,
                    "stream_icon" to "$base/poster/logo-${it.id}.png", "epg_channel_id" to epgId(it),
                    "category_id" to Catalog.categoryId(liveCats, it.category), "tv_archive" to 1, "tv_archive_duration" to 1,
                )
            })
            "get_vod_streams" -> JsonArray(Catalog.movies.map {
                obj(
                    "num" to it.id, "name" to it.title, "stream_type" to "movie", "stream_id" to it.id,
                    "stream_icon" to "$base/poster/movie-${it.id}.png", "rating" to "7", "year" to it.year.toString(),
                    "added" to (1_700_000_000 + it.id).toString(), "category_id" to Catalog.categoryId(movieCats, it.category),
                    "container_extension" to "mp4",
                )
            })
            "get_series" -> JsonArray(Catalog.shows.map {
                obj(
                    "num" to it.id, "name" to it.title, "series_id" to it.id, "cover" to "$base/poster/series-${it.id}.png",
                    "plot" to "${it.title}: ${it.episodes.size} episodes in ${it.episodes.last().season} season(s).",
                    "releaseDate" to "${it.year}-01-01", "rating" to "8", "category_id" to Catalog.categoryId(showCats, it.category),
                )
            })
            "get_series_info" -> Catalog.shows.firstOrNull { it.id.toString() == q["series_id"] }?.let { show ->
                obj(
                    "info" to obj("name" to show.title, "cover" to "$base/poster/series-${show.id}.png"),
                    "episodes" to JsonObject(show.episodes.groupBy { it.season }.map { (season, eps) ->
                        season.toString() to JsonArray(eps.map {
                            obj(
                                "id" to it.id.toString(), "episode_num" to it.number, "title" to it.title, "season" to season,
                                "container_extension" to "mp4",
                                "info" to obj(
                                    "duration" to "00:0${Catalog.EPISODE_MINUTES}:00", "plot" to "${show.title}, season $season, episode ${it.number}.",
                                    "movie_image" to "$base/poster/episode-${it.id}.png",
                                ),
                            )
                        })
                    }.toMap()),
                )
            } ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
    }

    private fun categories(names: List<String>) =
        JsonArray(Catalog.categories(names).map { (id, name) -> obj("category_id" to id, "category_name" to name, "parent_id" to 0) })

    private fun obj(vararg fields: Pair<String, Any>) = JsonObject(fields.associate { (k, v) ->
        k to when (v) {
            is JsonElement -> v
            is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    })

    private fun epgId(ch: Catalog.Channel) = ch.name.lowercase().replace(' ', '-') + ".tv"

    // ---- playlists and guide ----

    /** The whole catalogue as M3U: with [xtream], Xtream-style stream paths; without, plain files
     *  whose names alone say movie or episode (“Show S01E02 Title”). */
    private fun m3u(base: String, xtream: Boolean) = buildString {
        val login = "$user/$pass"
        append("#EXTM3U x-tvg-url=\"$base${if (xtream) "/xmltv.php?username=$user&password=$pass" else "/guide.xml"}\"\n")
        for (c in Catalog.channels) {
            append("#EXTINF:-1 tvg-id=\"${epgId(c)}\" tvg-logo=\"$base/poster/logo-${c.id}.png\" group-title=\"${c.category}\",${c.name}\n")
            // Live comes as MPEG-TS; the plain list's last channel is HLS.
            append(if (xtream) "$base/live/$login/${c.id}.ts\n" else "$base/live/${c.id}.${if (c == Catalog.channels.last()) "m3u8" else "ts"}\n")
        }
        for (m in Catalog.movies) {
            append("#EXTINF:-1 tvg-logo=\"$base/poster/movie-${m.id}.png\" group-title=\"${m.category}\",${m.title} (${m.year})\n")
            append(if (xtream) "$base/movie/$login/${m.id}.mp4\n" else "$base/vod/${m.id}.mp4\n")
        }
        for (s in Catalog.shows) for (e in s.episodes) {
            val se = "S%02dE%02d".format(e.season, e.number)
            append("#EXTINF:-1 tvg-logo=\"$base/poster/episode-${e.id}.png\" group-title=\"${s.category}\",${s.title} $se ${e.title}\n")
            append(if (xtream) "$base/series/$login/${e.id}.mp4\n" else "$base/vod/${e.id}.mp4\n")
        }
    }

    /** XMLTV for every channel: hour-long programmes from six hours before [now] to a day after. */
    private fun guide(now: Long) = buildString {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val hour = 3_600_000L
        val first = now / hour * hour - 6 * hour
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub provider\">\n")
        for (c in Catalog.channels) append("  <channel id=\"${epgId(c)}\"><display-name>${c.name}</display-name></channel>\n")
        for (c in Catalog.channels) for (i in 0 until 30) {
            val start = first + i * hour
            val title = "${c.category} at ${SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(start))}"
            append("  <programme start=\"${fmt.format(Date(start))}\" stop=\"${fmt.format(Date(start + hour))}\" channel=\"${epgId(c)}\">")
            append("<title>$title</title><desc>${c.name}: hour ${i + 1} of the stub guide.</desc></programme>\n")
        }
        append("</tv>\n")
    }

    // ---- HLS ----

    private fun minutesOf(id: Int?): Int = Catalog.movies.firstOrNull { it.id == id }?.minutes ?: Catalog.EPISODE_MINUTES

    /** An on-demand HLS playlist [minutes] long, the shipped segments in turn (each a discontinuity,
     *  as their timestamps start again). */
    private fun vodPlaylist(minutes: Int) = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        for (i in 0 until minutes * 60 / SEGMENT_SECONDS) {
            if (i > 0) append("#EXT-X-DISCONTINUITY\n")
            append("#EXTINF:$SEGMENT_SECONDS.0,\n/seg/${i % segments.size}.ts\n")
        }
        append("#EXT-X-ENDLIST\n")
    }

    /** A live HLS window of three segments that moves on with the clock, each named by its media
     *  sequence number, as a live stream's segments run on. */
    private fun livePlaylist(now: Long) = buildString {
        val seq = now / (SEGMENT_SECONDS * 1000L)
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n#EXT-X-MEDIA-SEQUENCE:$seq\n")
        for (n in seq until seq + 3) append("#EXTINF:$SEGMENT_SECONDS.0,\n/live/seg/$n.ts\n")
    }

    /** Segment [n] of the live HLS stream: the shipped segments in turn, moved on in time by n
     *  segment lengths, with the continuity counters that the n segments before it leave. */
    private fun liveSegment(n: Long): ByteArray {
        val counters = IntArray(0x2000)
        // One round of the segments counts each PID's packets; n / size rounds add that many times.
        segments.forEach { shifted(it, 0, counters) }
        for (pid in counters.indices) counters[pid] = (counters[pid] * (n / segments.size % 16)).toInt() and 0xf
        for (i in 0 until (n % segments.size).toInt()) shifted(segments[i], 0, counters)
        return shifted(segments[(n % segments.size).toInt()], n, counters)
    }

    /** An on-demand title as one progressive MPEG-TS file [minutes] long: the segments in turn, each
     *  moved on in time so that the timestamps run on. */
    private fun vodFile(minutes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val counters = IntArray(0x2000)
        for (k in 0 until minutes * 60 / SEGMENT_SECONDS) out.write(shifted(segments[k % segments.size], k.toLong(), counters))
        return out.toByteArray()
    }

    /** Live MPEG-TS without end, as an Xtream panel sends it: a segment every [SEGMENT_SECONDS]
     *  (the first three at once), until the player hangs up. */
    private fun liveStream(ex: HttpExchange) {
        ex.responseHeaders.add("Content-Type", "video/mp2t")
        ex.sendResponseHeaders(200, 0)
        val counters = IntArray(0x2000)
        try {
            for (k in 0 until Int.MAX_VALUE) {
                ex.responseBody.write(shifted(segments[k % segments.size], k.toLong(), counters))
                ex.responseBody.flush()
                if (k >= 2) Thread.sleep(SEGMENT_SECONDS * 1000L)
            }
        } catch (_: java.io.IOException) {
            // the player went away
        }
    }

    /**
     * A copy of [segment] as the [k]th of a stream: every PCR, PTS and DTS moved on by k segment
     * lengths, and the continuity counters carried on from [counters] (one per PID).
     */
    private fun shifted(segment: ByteArray, k: Long, counters: IntArray): ByteArray {
        val ts = segment.copyOf()
        val by = k * SEGMENT_SECONDS * 90_000L
        for (p in ts.indices step 188) {
            val pid = (ts[p + 1].toInt() and 0x1f shl 8) or (ts[p + 2].toInt() and 0xff)
            val control = ts[p + 3].toInt() shr 4 and 3
            if (control and 1 != 0) {
                ts[p + 3] = (ts[p + 3].toInt() and 0xf0 or counters[pid]).toByte()
                counters[pid] = (counters[pid] + 1) and 0xf
            }
            var payload = p + 4
            if (control and 2 != 0) {
                val length = ts[p + 4].toInt() and 0xff
                if (length > 0 && ts[p + 5].toInt() and 0x10 != 0) {
                    // PCR: a 33-bit base in the first bits of six bytes.
                    var base = 0L
                    for (i in 0 until 4) base = base shl 8 or (ts[p + 6 + i].toLong() and 0xff)
                    base = (base shl 1 or (ts[p + 10].toLong() and 0xff shr 7)) + by and 0x1ffffffffL
                    for (i in 0 until 4) ts[p + 6 + i] = (base shr (25 - 8 * i)).toByte()
                    ts[p + 10] = (ts[p + 10].toInt() and 0x7f or ((base and 1).toInt() shl 7)).toByte()
                }
                payload += 1 + length
            }
            val start = ts[p + 1].toInt() and 0x40 != 0
            if (start && payload + 14 <= p + 188 && ts[payload] == 0.toByte() && ts[payload + 1] == 0.toByte() && ts[payload + 2] == 1.toByte()) {
                val flags = ts[payload + 7].toInt() and 0xff shr 6
                if (flags and 2 != 0) moveTimestamp(ts, payload + 9, by)
                if (flags == 3 && payload + 19 <= p + 188) moveTimestamp(ts, payload + 14, by)
            }
        }
        return ts
    }

    /** A PES timestamp: 33 bits in five bytes, around their marker bits. */
    private fun moveTimestamp(ts: ByteArray, at: Int, by: Long) {
        fun b(i: Int) = ts[at + i].toLong() and 0xff
        val t = ((b(0) shr 1 and 7) shl 30 or (b(1) shl 22) or (b(2) shr 1 shl 15) or (b(3) shl 7) or (b(4) shr 1)) + by and 0x1ffffffffL
        ts[at] = (b(0) and 0xf1 or (t shr 29 and 0x0e)).toByte()
        ts[at + 1] = (t shr 22).toByte()
        ts[at + 2] = ((t shr 14 and 0xfe) or 1).toByte()
        ts[at + 3] = (t shr 7).toByte()
        ts[at + 4] = ((t shl 1 and 0xfe) or 1).toByte()
    }

    // ---- posters ----

    /** A poster (2:3), an episode still (16:9) or a logo (square) for [name], e.g. movie-101: a sky
     *  in the title's own colour with a sun and a hill. */
    private fun poster(name: String): ByteArray {
        val (w, h) = when {
            name.startsWith("episode-") -> 320 to 180
            name.startsWith("logo-") -> 128 to 128
            else -> 200 to 300
        }
        val hue = (name.hashCode() * 137 and 0x7fffffff) % 360
        val sky = hsv(hue, 0.55, 0.85)
        val sun = hsv((hue + 40) % 360, 0.35, 1.0)
        val hill = hsv((hue + 180) % 360, 0.6, 0.45)
        val rgb = ByteArray(w * h * 3)
        for (y in 0 until h) for (x in 0 until w) {
            val dx = x - w * 0.7
            val dy = y - h * 0.3
            val inSun = dx * dx + dy * dy < minOf(w, h) * minOf(w, h) * 0.03
            val inHill = y > h * 0.62 + (x - w * 0.35) * (x - w * 0.35) / (w * 2.5)
            val c = when {
                inHill -> hill
                inSun -> sun
                else -> sky
            }
            val i = (y * w + x) * 3
            rgb[i] = (c shr 16).toByte(); rgb[i + 1] = (c shr 8).toByte(); rgb[i + 2] = c.toByte()
        }
        return png(w, h, rgb)
    }

    private fun hsv(h: Int, s: Double, v: Double): Int {
        val c = v * s
        val x = c * (1 - Math.abs(h / 60.0 % 2 - 1))
        val (r, g, b) = when (h / 60) {
            0 -> Triple(c, x, 0.0); 1 -> Triple(x, c, 0.0); 2 -> Triple(0.0, c, x)
            3 -> Triple(0.0, x, c); 4 -> Triple(x, 0.0, c); else -> Triple(c, 0.0, x)
        }
        val m = v - c
        return (((r + m) * 255).toInt() shl 16) or (((g + m) * 255).toInt() shl 8) or ((b + m) * 255).toInt()
    }

    /** A truecolour PNG: signature, IHDR, one zlib IDAT (filter 0 on each row), IEND. */
    private fun png(w: Int, h: Int, rgb: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val crc = CRC32()
            crc.update(type.toByteArray()); crc.update(body)
            data.write(type.toByteArray()); data.write(body)
            data.writeInt(crc.value.toInt())
        }
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z -> for (y in 0 until h) { z.write(0); z.write(rgb, y * w * 3, w * 3) } }
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        const val SEGMENT_SECONDS = 2
        private const val HLS = "application/vnd.apple.mpegurl"
    }
}

/** `main [port] [user] [pass] [media folder]`: serves until stopped (defaults 8080 demo demo stubs/provider). */
fun main(args: Array<String>) {
    val p = StubProvider(
        port = args.getOrNull(0)?.toInt() ?: 8080,
        user = args.getOrNull(1) ?: "demo",
        pass = args.getOrNull(2) ?: "demo",
        media = File(args.getOrNull(3) ?: "stubs/provider"),
    ).start()
    println("Stub provider on port ${p.boundPort}")
    println("  Xtream: server http://<this machine>:${p.boundPort}  user ${args.getOrNull(1) ?: "demo"}  password ${args.getOrNull(2) ?: "demo"}")
    println("  M3U:    http://<this machine>:${p.boundPort}/list.m3u   guide: /guide.xml")
}
