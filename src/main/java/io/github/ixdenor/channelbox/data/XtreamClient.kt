/*
 * Connects to an Xtream-style panel and turns its JSON API into the app's live channel list and
 * on-demand catalogue rows. A Login normalises the server address and credentials, or is recovered
 * from a get.php playlist URL or a movie/series stream URL, and builds every request and playback
 * URL. Large list endpoints are read with a streaming JsonReader that flattens each array element
 * into a string map. The account check and per-series episode data are parsed whole into a kotlinx
 * JsonElement tree. Category lists are fetched before each stream list so that category ids can be
 * resolved to names while rows are built.
 */
package io.github.ixdenor.channelbox.data

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.InputStreamReader
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromStream
import okhttp3.OkHttpClient

/**
 * Imports an Xtream Codes account: live TV via `get_live_streams`, movies via
 * `get_vod_streams`, and series via `get_series`, with episodes from
 * `get_series_info`.
 */
class XtreamClient(private val http: OkHttpClient) {

    data class Login(val server: String, val user: String, val pass: String) {
        val base: String get() {
            val s = server.trim().trimEnd('/')
            return if (s.startsWith("http://") || s.startsWith("https://")) s else "http://$s"
        }
        /**
         * Both credentials are form-encoded on every access, so "a b" becomes "a+b" and "p@x"
         * becomes "p%40x" wherever they are placed.
         */
        private val u: String get() = enc(user)
        private val p: String get() = enc(pass)

        /**
         * Without an action this is the account info request used by load. The extra text is
         * appended verbatim, so callers must supply the leading '&', e.g. api("get_series_info",
         * "&series_id=7") ends with "&action=get_series_info&series_id=7".
         */
        fun api(action: String? = null, extra: String = ""): String =
            "$base/player_api.php?username=$u&password=$p" +
                (if (action == null) "" else "&action=$action") + extra

        /**
         * Movies and episodes differ only in the path segment; both add the container extension,
         * e.g. movieUrl("123", "mkv") gives "$base/movie/u/p/123.mkv".
         */
        fun movieUrl(id: String, ext: String): String = "$base/movie/$u/$p/$id.$ext"
        fun episodeUrl(id: String, ext: String): String = "$base/series/$u/$p/$id.$ext"
        // Live streams are requested without a file extension.
        fun liveUrl(streamId: String): String = "$base/live/$u/$p/$streamId"
        val xmltvUrl: String get() = "$base/xmltv.php?username=$u&password=$p"

        /**
         * Catch-up URL template with {duration:60} and {Y}-{m}-{d}:{H}-{M}
         * placeholders left in for the player to fill in.
         */
        fun timeshiftTemplate(streamId: String): String =
            "$base/timeshift/$u/$p/{duration:60}/{Y}-{m}-{d}:{H}-{M}/$streamId"

        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        companion object {
            fun fromM3uUrl(url: String): Login? = runCatching {
                val uri = URI(url.trim())
                val path = uri.path ?: return null
                if (!path.endsWith("/get.php")) return null
                // Pairs with no '=' or an empty name are dropped, and with a repeated name the
                // last value wins in toMap.
                val params = uri.rawQuery?.split('&')?.mapNotNull {
                    val i = it.indexOf('=')
                    if (i > 0) it.substring(0, i) to URLDecoder.decode(it.substring(i + 1), "UTF-8")
                    else null
                }?.toMap().orEmpty()
                // The username must be non-blank, but the password only has to be present and may
                // be empty.
                val user = params["username"]?.takeIf { it.isNotBlank() } ?: return null
                val pass = params["password"] ?: return null
                // URI.port is -1 when the URL has no port, which leaves the port out of the
                // rebuilt server.
                val port = if (uri.port > 0) ":${uri.port}" else ""
                Login("${uri.scheme}://${uri.host}$port${uri.path.removeSuffix("/get.php")}", user, pass)
            }.getOrNull()

            private val streamPattern = Regex(
                """^(https?://[^/]+)/(?:movie|series)/([^/]+)/([^/]+)/[^/?#]+""",
                RegexOption.IGNORE_CASE,
            )

            /** Login derived from a single stream URL, e.g.
             *  http://host/movie/user/pass/123.mkv. */
            fun fromStreamUrl(url: String): Login? {
                // A malformed percent escape makes URLDecoder throw, which turns into null here.
                val m = streamPattern.find(url.trim()) ?: return null
                return runCatching {
                    Login(
                        m.groupValues[1],
                        URLDecoder.decode(m.groupValues[2], "UTF-8"),
                        URLDecoder.decode(m.groupValues[3], "UTF-8"),
                    )
                }.getOrNull()
            }
        }
    }

    /**
     * Returns the account's full live channel list as a ParsedPlaylist.
     */
    suspend fun load(login: Login): ParsedPlaylist {
        // A response that is not an object, or has no user_info, counts as a failed login, as does
        // an explicit auth of "0". A missing auth field is accepted.
        val info = getJson(login.api()) as? JsonObject
        val userInfo = info?.get("user_info") as? JsonObject
        if (info == null || userInfo == null || str(userInfo, "auth") == "0") {
            throw java.io.IOException("Login failed – check the server, username and password")
        }
        // A missing status is accepted, but any other value fails with its own text, e.g.
        // "Expired" gives "Account status: Expired".
        str(userInfo, "status")?.let {
            if (!it.equals("Active", ignoreCase = true)) {
                throw java.io.IOException("Account status: $it")
            }
        }

        // Panel timezone, appended to each channel's catch-up template.
        val tz = (info["server_info"] as? JsonObject)
            ?.let { str(it, "timezone") }?.takeIf { it.isNotBlank() }

        // Ids with no matching category, and streams without a category_id, both end up in
        // "Uncategorized".
        val categories = categories(login, "get_live_categories")
        val channels = ArrayList<ParsedChannel>()
        // Entries without a stream_id are skipped. A blank name becomes "Channel 42" for id 42.
        // Catch-up days are used only when tv_archive is "1", so "7" gives 7 days and anything
        // unparsable gives 0. A timezone "UTC" appends "{tz=UTC}" to the template.
        streamObjects(login.api("get_live_streams")) { st ->
            val id = st["stream_id"] ?: return@streamObjects
            channels.add(
                ParsedChannel(
                    name = st["name"]?.trim().takeUnless { it.isNullOrBlank() } ?: "Channel $id",
                    number = st["num"]?.toIntOrNull(),
                    group = st["category_id"]?.let { categories[it] } ?: "Uncategorized",
                    logo = st["stream_icon"]?.takeIf { it.isNotBlank() },
                    url = login.liveUrl(id),
                    epgId = st["epg_channel_id"]?.takeIf { it.isNotBlank() },
                    catchupDays = if (st["tv_archive"] == "1") st["tv_archive_duration"]?.toIntOrNull() ?: 0 else 0,
                    catchupType = "default",
                    catchupSource = login.timeshiftTemplate(id) + (tz?.let { "{tz=$it}" } ?: ""),
                )
            )
        }
        // The panel's xmltv URL is the playlist's only EPG source.
        return ParsedPlaylist(channels, listOf(login.xmltvUrl))
    }

    /**
     * Streams the account's movies and series into [writer]. Series are one
     * row per show; their episodes are fetched on demand by [episodes].
     * Movie categories come from `get_vod_categories`, series' from
     * `get_series_categories`, fetched one after the other.
     */
    suspend fun loadVod(
        login: Login,
        playlistId: String,
        writer: VodWriter,
        onProgress: (Int) -> Unit = {},
    ) {
        // One counter spans movies and series, so sortIndex keeps falling (0, -1, -2, …) across
        // both phases and progress counts all rows together.
        var count = 0
        // Movies and series sit in separate try blocks, so a failure in one still lets the other
        // run. Rows already handed to the writer before a failure are kept.
        try {
            val categories = categories(login, "get_vod_categories")
            streamObjects(login.api("get_vod_streams")) { st ->
                val id = st["stream_id"] ?: return@streamObjects
                // The extension defaults to "mp4" when the panel leaves it blank or missing.
                val ext = st["container_extension"]?.takeIf { it.isNotBlank() } ?: "mp4"
                val url = login.movieUrl(id, ext)
                // The row id is derived from the playlist id and the stream URL. A rating of "0"
                // is stored as absent, like a blank one.
                writer.add(
                    VodEntity(
                        id = vodId(playlistId, url),
                        playlistId = playlistId,
                        kind = "movie",
                        title = st["name"]?.trim().takeUnless { it.isNullOrBlank() } ?: "Movie $id",
                        category = st["category_id"]?.let { categories[it] } ?: "Uncategorized",
                        poster = st["stream_icon"]?.takeIf { it.isNotBlank() },
                        url = url,
                        headers = null,
                        seriesKey = null,
                        season = 0,
                        episode = 0,
                        added = st["added"]?.toLongOrNull() ?: 0L,
                        sortIndex = -count,
                        plot = null,
                        rating = st["rating"]?.takeIf { it.isNotBlank() && it != "0" },
                        year = st["year"]?.takeIf { it.isNotBlank() },
                    )
                )
                // Progress is reported at 2000, 4000 and so on, so a final count that is not a
                // multiple of 2000 is never reported.
                count++
                if (count % 2000 == 0) onProgress(count)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of being swallowed
            // by the generic catch below.
            throw e
        } catch (_: Exception) {
            // Movies failed to load; continue with series.
        }
        try {
            val categories = categories(login, "get_series_categories")
            streamObjects(login.api("get_series")) { st ->
                val id = st["series_id"] ?: return@streamObjects
                // A show row has no URL. Its seriesKey is what episodes() later receives as
                // seriesId. The year is the first four characters of releaseDate or release_date,
                // e.g. "2019-05-01" gives "2019".
                writer.add(
                    VodEntity(
                        id = "xseries:$playlistId:$id",
                        playlistId = playlistId,
                        kind = "series",
                        title = st["name"]?.trim().takeUnless { it.isNullOrBlank() } ?: "Show $id",
                        category = st["category_id"]?.let { categories[it] } ?: "Uncategorized",
                        poster = st["cover"]?.takeIf { it.isNotBlank() },
                        url = null,
                        headers = null,
                        seriesKey = id,
                        season = 0,
                        episode = 0,
                        added = st["last_modified"]?.toLongOrNull() ?: 0L,
                        sortIndex = -count,
                        year = (st["releaseDate"] ?: st["release_date"])?.take(4)?.takeIf { it.isNotBlank() },
                        plot = st["plot"]?.takeIf { it.isNotBlank() },
                        rating = st["rating"]?.takeIf { it.isNotBlank() && it != "0" },
                    )
                )
                count++
                if (count % 2000 == 0) onProgress(count)
            }
        } catch (e: CancellationException) {
            // Cancellation propagates here just as it does in the movie phase.
            throw e
        } catch (_: Exception) {
            // Series failed to load; keep what was imported so far.
        }
    }

    /**
     * One series' full season/episode tree from `get_series_info`, flattened
     * into VodEntities (episode rows). The payload's `episodes` field may be
     * an object of per-season arrays or a flat array.
     */
    suspend fun episodes(login: Login, playlistId: String, seriesId: String): List<VodEntity> {
        // seriesId goes into the query unencoded. A non-object response yields an empty list, but
        // download or parse errors propagate to the caller.
        val root = getJson(login.api("get_series_info", "&series_id=$seriesId")) as? JsonObject
            ?: return emptyList()
        // Season arrays are concatenated in the object's key order, and non-array values are
        // dropped. In a flat array, nested arrays are expanded and plain elements are kept as they
        // are.
        val seasons: List<JsonElement> = when (val eps = root["episodes"]) {
            is JsonObject -> eps.values.flatMap { (it as? JsonArray) ?: emptyList() }
            is JsonArray -> eps.flatMap { (it as? JsonArray) ?: listOf(it) }
            else -> emptyList()
        }
        // The index counts positions in the flattened list, including skipped elements. It serves
        // as sortIndex and as the fallback episode number (index + 1). The result is stably sorted
        // by season, then episode, with a missing season counted as 0 and sorted first.
        return seasons.mapIndexedNotNull { index, el ->
            val ep = el as? JsonObject ?: return@mapIndexedNotNull null
            // An entry without an id is dropped but still uses up its index, so later fallback
            // numbers skip that value.
            val epId = str(ep, "id") ?: return@mapIndexedNotNull null
            val info = ep["info"] as? JsonObject
            val ext = str(ep, "container_extension")?.takeIf { it.isNotBlank() } ?: "mp4"
            val url = login.episodeUrl(epId, ext)
            // The episode URL doubles as the row id, so it is unique per episode id and extension.
            VodEntity(
                id = url,
                playlistId = playlistId,
                kind = "episode",
                title = str(ep, "title")?.trim().takeUnless { it.isNullOrBlank() }
                    ?: "Episode ${str(ep, "episode_num") ?: index + 1}",
                category = "",
                poster = info?.let { str(it, "movie_image") }?.takeIf { it.isNotBlank() },
                url = url,
                headers = null,
                seriesKey = seriesId,
                season = str(ep, "season")?.toIntOrNull() ?: 0,
                episode = str(ep, "episode_num")?.toIntOrNull() ?: (index + 1),
                added = 0L,
                plot = info?.let { str(it, "plot") }?.takeIf { it.isNotBlank() },
                // Episodes carry their duration text in the rating slot.
                rating = info?.let { str(it, "duration") }?.takeIf { it.isNotBlank() },
                sortIndex = index,
                year = null,
            )
        }.sortedWith(compareBy({ it.season }, { it.episode }))
    }

    /**
     * A category with no id is stored under the empty key, a repeated id keeps the last name, and
     * a missing name becomes "Uncategorized".
     */
    private suspend fun categories(login: Login, action: String): Map<String, String> {
        val map = HashMap<String, String>()
        streamObjects(login.api(action)) { c ->
            map[c["category_id"] ?: ""] = c["category_name"] ?: "Uncategorized"
        }
        return map
    }

    /**
     * Streams the top-level array at [url] and hands each element's
     * primitive-valued fields to [onItem] as a transient Map, so memory use
     * stays constant regardless of response size. Array/object-valued fields
     * are skipped.
     */
    private suspend fun streamObjects(url: String, onItem: (Map<String, String>) -> Unit) {
        // A top-level value that is not an array, such as an error object, is consumed and
        // produces no items, so callers see an empty list rather than an error.
        http.download(url) { stream ->
            val reader = JsonReader(InputStreamReader(stream, Charsets.UTF_8)).apply { isLenient = true }
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                return@download
            }
            reader.beginArray()
            while (reader.hasNext()) {
                // Array elements that are not objects are skipped without interrupting the loop.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue()
                    continue
                }
                val map = HashMap<String, String>(32)
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    when (reader.peek()) {
                        // Numbers keep their textual form, so 12 becomes "12" and 4.5 becomes
                        // "4.5". Booleans become "true" or "false". Nulls are left out, so a
                        // lookup returns null exactly as for a missing key.
                        JsonToken.STRING, JsonToken.NUMBER ->
                            map[name] = reader.nextString()
                        JsonToken.BOOLEAN ->
                            map[name] = reader.nextBoolean().toString()
                        JsonToken.NULL -> reader.nextNull()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                // Each element gets a fresh map, which is passed on only after its object has been
                // fully read.
                onItem(map)
            }
        }
    }

    /**
     * The whole body is parsed into one tree, which is used only for the account info and the
     * series info responses.
     */
    private suspend fun getJson(url: String): JsonElement =
        http.download(url) { stream ->
            Json.decodeFromStream<JsonElement>(stream)
        }

    /**
     * Numbers and booleans come back as their text, e.g. 5 becomes "5". JSON null, objects, arrays
     * and missing keys all yield null.
     */
    private fun str(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
}
