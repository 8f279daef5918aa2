/*
 * Runs the data layer's jobs through the container App builds, against a MockWebServer whose
 * dispatcher maps request paths to canned bodies. Each test saves a playlist or hands a channel to
 * the recorder, triggers a refresh or a recording, then reads the outcome back from the
 * repository, the database or a settings store. serve must be called once per test before any
 * request is made, because it installs the routes and starts the server, and tearDown shuts the
 * server down. Guide programmes are placed around now, captured once per test instance, so that
 * queries at now fall inside them.
 */
package io.github.ixdenor.channelbox.data

import io.github.ixdenor.channelbox.App
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The data layer's jobs, through the container that App builds, against a local provider. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val c get() = app.container
    private val server = MockWebServer()
    /**
     * Taken once when the instance is built, so the guide's programmes (now ± one hour) and the
     * queries at now..now+1 agree.
     */
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    /**
     * Formatter pinned to UTC and Locale.US, so the digits and the +0000 offset don't depend on
     * the JVM's defaults.
     */
    private fun xmltvTime(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

    /**
     * All channel elements come first, then one programme per channel titled "<name> news" running
     * from an hour before now to an hour after. Names are inserted without XML escaping.
     */
    private fun guide(vararg channels: Pair<String, String>) = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for ((id, name) in channels) append("<channel id=\"$id\"><display-name>$name</display-name></channel>\n")
        for ((id, name) in channels) {
            append("<programme start=\"${xmltvTime(now - hour)}\" stop=\"${xmltvTime(now + hour)}\" channel=\"$id\">")
            append("<title>$name news</title><desc>Today on $name</desc></programme>\n")
        }
        append("</tv>\n")
    }

    /**
     * The dispatcher answers with the route's response, or a 404 when routes returns null. It is
     * set before start so that every request goes through it.
     */
    private fun serve(routes: (RecordedRequest) -> MockResponse?) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = routes(request) ?: MockResponse().setResponseCode(404)
        }
        server.start()
    }

    private fun text(body: String) = MockResponse().setBody(body)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun m3uPlaylistAndGuideLoadIntoTheDatabase() = runBlocking {
        serve { r ->
            when (r.path) {
                "/list.m3u" -> text(
                    "#EXTM3U x-tvg-url=\"${server.url("/guide.xml")}\"\n" +
                        "#EXTINF:-1 tvg-id=\"one.tv\" group-title=\"News\" catchup=\"shift\" catchup-days=\"3\",One\n" +
                        "http://streams.local/one.m3u8\n" +
                        "#EXTINF:-1 group-title=\"Sport\",Two HD\n" +
                        "#EXTVLCOPT:http-user-agent=Box/1\n" +
                        "http://streams.local/two.ts\n",
                )
                // the second channel has no tvg-id: it is matched to the guide by its name
                "/guide.xml" -> text(guide("one.tv" to "One", "two.tv" to "Two"))
                else -> null
            }
        }
        // The guide URL reaches the repository only through the M3U's x-tvg-url header. refresh
        // gets an empty progress callback and returns true on success.
        c.settings.savePlaylist(Playlist(id = "p1", m3uUrl = server.url("/list.m3u").toString()))
        assertTrue(c.repository.refresh {})

        val channels = c.repository.allChannels()
        assertEquals(listOf("One", "Two HD"), channels.map { it.name })
        assertEquals(listOf("News", "Sport"), channels.map { it.groupTitle })
        assertEquals(3, channels[0].catchupDays)
        // The #EXTVLCOPT line before a URL becomes a request header on that channel's stream spec.
        assertEquals("Box/1", StreamSpecs.from(channels[1]).headers["User-Agent"])
        assertEquals(listOf("one.tv", "two.tv"), channels.map { it.epgId })

        // A one-millisecond window at now selects the programmes airing now, and each of the two
        // channels has one.
        val programmes = c.repository.programs(now, now + 1).first()
        assertEquals(setOf("one.tv", "two.tv"), programmes.map { it.epgId }.toSet())
        assertEquals("One news", programmes.first { it.epgId == "one.tv" }.title)
        assertEquals(listOf("Two news"), c.repository.searchPrograms("two", now).map { it.title })
    }

    @Test
    fun xtreamLoginLoadsLiveChannelsMoviesAndSeries() = runBlocking {
        // Each player_api action gets its canned JSON. A request with no action, or an action not
        // listed here, falls through to the login reply, which carries the server's time zone.
        val json = mapOf(
            "get_live_categories" to """[{"category_id":"1","category_name":"News"}]""",
            "get_live_streams" to """[{"stream_id":101,"num":7,"name":"Alpha","category_id":"1","epg_channel_id":"alpha.tv","tv_archive":"1","tv_archive_duration":"2"}]""",
            "get_vod_categories" to """[{"category_id":"5","category_name":"Films"}]""",
            "get_vod_streams" to """[{"stream_id":201,"name":"Big Movie","category_id":"5","container_extension":"mkv","added":"1700000000"}]""",
            "get_series_categories" to """[{"category_id":"9","category_name":"Drama"}]""",
            "get_series" to """[{"series_id":301,"name":"The Show","category_id":"9"}]""",
            "get_series_info" to """{"episodes":{"1":[{"id":"401","title":"Pilot","season":1,"episode_num":1,"container_extension":"mp4"}]}}""",
        )
        serve { r ->
            val url = r.requestUrl!!
            when (url.encodedPath) {
                "/player_api.php" -> {
                    // Any other username or password gets auth 0.
                    if (url.queryParameter("username") != "u" || url.queryParameter("password") != "p") text("""{"user_info":{"auth":0}}""")
                    else url.queryParameter("action")?.let { json[it]?.let(::text) }
                        ?: text("""{"user_info":{"auth":1,"status":"Active"},"server_info":{"timezone":"Europe/Paris"}}""")
                }
                "/xmltv.php" -> text(guide("alpha.tv" to "Alpha"))
                else -> null
            }
        }
        // Trailing slash removed, so the expected URLs below read $base/live/... with a single
        // slash.
        val base = server.url("/").toString().trimEnd('/')
        c.settings.savePlaylist(Playlist(id = "x1", type = SourceType.XTREAM, xtServer = base, xtUser = "u", xtPass = "p"))
        assertTrue(c.repository.refresh {})

        val alpha = c.repository.allChannels().single()
        // The live URL is built from server, user, password and stream_id, with no extension.
        assertEquals("$base/live/u/p/101", alpha.streamUrl)
        assertEquals("News", alpha.groupTitle)
        assertEquals(2, alpha.catchupDays)
        // The time zone from server_info is appended to the catch-up template as a {tz=...} token.
        assertTrue(alpha.catchupSource!!.endsWith("{tz=Europe/Paris}"))
        assertEquals("alpha.tv", c.repository.programs(now, now + 1).first().single().epgId)

        val movies = c.repository.vod.categories("movie")
        assertEquals("Films", movies.single().name)
        val show = c.repository.vod.count("series")
        assertEquals(1, show)
        val series = c.repository.vod.allItems("series", 10).single()
        // Fetching episodes goes back to the server with get_series_info. The episode URL comes
        // from its id 401 and its container_extension mp4.
        val episodes = c.repository.episodes(series)
        assertEquals("$base/series/u/p/401.mp4", episodes.single().url)
    }

    @Test
    fun wrongXtreamLoginFailsAndKeepsNothing() = runBlocking {
        // Every request, including the login, gets auth 0.
        serve { text("""{"user_info":{"auth":0}}""") }
        c.settings.savePlaylist(Playlist(id = "x1", type = SourceType.XTREAM, xtServer = server.url("/").toString(), xtUser = "u", xtPass = "bad"))
        assertFalse(c.repository.refresh {})
        assertTrue(c.repository.state.value is RefreshState.Failed)
        // A failed login leaves the state Failed and stores no channels.
        assertTrue(c.repository.allChannels().isEmpty())
    }

    @Test
    fun hlsStreamIsRecordedToLocalStorage() = runBlocking {
        // Ten 188-byte packets per segment (1880 bytes), each byte being its index mod 188.
        val seg = ByteArray(1880) { (it % 188).toByte() }
        serve { r ->
            when (r.path) {
                "/live.m3u8" -> text("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\ns0.ts\n#EXTINF:2.0,\ns1.ts\n#EXT-X-ENDLIST\n")
                "/s0.ts", "/s1.ts" -> MockResponse().setBody(Buffer().write(seg))
                else -> null
            }
        }
        // Built in memory only and handed straight to the recorder.
        val channel = ChannelEntity(
            id = "c1", number = 1, name = "One", groupTitle = "News", logoUrl = null,
            streamUrl = server.url("/live.m3u8").toString(), epgId = null,
        )
        // The media playlist is closed by #EXT-X-ENDLIST and lists two segments, so the recording
        // has exactly those two to fetch.
        val id = c.recorder.schedule(channel, "Evening news", now, now + 60_000, null)
        c.recorder.record(id)

        val rec = c.database.recordings().get(id)!!
        assertEquals("done", rec.status)
        // 2 × 1880 = 3760 bytes: both segments are written back to back, both in the row and on
        // disk.
        assertEquals(2L * seg.size, rec.sizeBytes)
        assertEquals(2L * seg.size, File(rec.filePath!!).length())
    }

    @Test
    fun aVersion7DatabaseKeepsItsRowsWhenTheAppUpgrades() = runBlocking {
        // The row is written first, so it must survive the later migration.
        c.database.overrides().put(listOf(OverrideEntity(id = "http://h/one.ts", name = "Mine", hidden = true)))
        // The file as version 7 left it: no favourites and no full-text index yet.
        c.database.openHelper.writableDatabase.run {
            // Dropping both tables and setting the version to 7 makes the file look like the old
            // layout, so the next open migrates from 7.
            execSQL("DROP TABLE favourites")
            execSQL("DROP TABLE programs_fts")
            version = 7
        }
        // Closed so that create opens the file afresh and runs the upgrade.
        c.database.close()

        val upgraded = AppDatabase.create(app)
        assertEquals(listOf(OverrideEntity(id = "http://h/one.ts", name = "Mine", hidden = true)), upgraded.overrides().observeAll().first())
        // The insert needs the favourites table, which the migration has to have created again.
        upgraded.channels().addFavorite(FavoriteEntity("http://h/one.ts"))
        upgraded.close()
    }

    @Test
    fun settingsAreReadBackByANewStore() = runBlocking {
        // Name and URL are padded with spaces, and the read-back at the end expects them trimmed.
        c.settings.savePlaylist(Playlist(id = "a", name = " Home ", m3uUrl = " http://h/list.m3u "))
        c.settings.setRefreshHours(24)
        c.settings.setBackAction(BackAction.values().last())
        c.settings.saveNetwork(NetworkSettings(dns = "custom", dnsCustomUrl = "https://dns.local/q", proxyType = "socks", proxyHost = "127.0.0.1", proxyPort = 1080))
        c.settings.saveStorage(StorageSettings(type = "smb", smbHost = "127.0.0.1:1445", smbShare = "rec"))

        // A new store reads back what the container's store saved.
        val read = SettingsStore(app).current()
        // The store outlives this test's App: later tests must not go through the proxy.
        c.settings.saveNetwork(NetworkSettings())
        assertEquals(Playlist(id = "a", name = "Home", m3uUrl = "http://h/list.m3u"), read.playlists.single { it.id == "a" })
        assertEquals(24, read.refreshHours)
        assertEquals(BackAction.values().last(), read.backAction)
        assertEquals("https://dns.local/q", read.network.dnsCustomUrl)
        assertEquals(1080, read.network.proxyPort)
        assertEquals("127.0.0.1:1445", read.storage.smbHost)
        
    }
}
