package io.github.ixdenor.channelbox

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.github.ixdenor.channelbox.data.NetworkSettings
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.system.VpnManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The settings pages as a person uses them: the program started from its launcher intent with two
 * playlists from a local provider, Settings opened from the rail and its pages driven with the
 * remote; each setting is then followed to the code that uses it. Each page group is a class of its
 * own (a JVM of its own, see RecordingsTest).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
abstract class SettingsTest {
    protected val app get() = RuntimeEnvironment.getApplication() as App
    protected val c get() = app.container
    protected val server = MockWebServer()
    /** Each request the provider saw: its path and its User-Agent. */
    protected val requests = CopyOnWriteArrayList<Pair<String, String?>>()
    protected val now = System.currentTimeMillis()
    protected val ts = File("src/test/streams/hls/s0.ts").readBytes()
    protected val day = 24 * 3_600_000L
    protected var screen: TvScreen? = null

    protected fun xmltvTime(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

    /** Playlist A (One, Two, with a guide), playlist B (Three), the streams and the guide. */
    protected open fun provide(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        return when {
            path == "/a.m3u" -> MockResponse().setBody(
                "#EXTM3U x-tvg-url=\"${server.url("/guide.xml")}\"\n" +
                    "#EXTINF:-1 tvg-id=\"one.tv\",One\n${server.url("/one.ts")}\n" +
                    "#EXTINF:-1 tvg-id=\"two.tv\",Two\n${server.url("/two.ts")}\n",
            )
            path == "/b.m3u" -> MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Three\n${server.url("/three.ts")}\n")
            path == "/guide.xml" -> MockResponse().setBody(
                "<?xml version=\"1.0\"?>\n<tv>\n<channel id=\"one.tv\"><display-name>One</display-name></channel>\n" +
                    listOf(0, 4, 6).joinToString("") { d ->
                        "<programme start=\"${xmltvTime(now + d * day)}\" stop=\"${xmltvTime(now + d * day + 3_600_000)}\" " +
                            "channel=\"one.tv\"><title>Day $d</title></programme>\n"
                    } + "</tv>\n",
            )
            path.endsWith(".ts") -> MockResponse().setBody(Buffer().write(ts)).setHeader("Content-Type", "video/mp2t")
            else -> MockResponse().setResponseCode(404)
        }
    }

    protected val playlistA get() = Playlist(id = "a$now", name = "Service A", m3uUrl = server.url("/a.m3u").toString())
    protected val playlistB get() = Playlist(id = "b$now", name = "Service B", m3uUrl = server.url("/b.m3u").toString())

    /** Loads [playlists] into the program through its own refresh and starts it on One. */
    protected fun start(vararg playlists: Playlist = arrayOf(playlistA, playlistB)): TvScreen {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request.path.orEmpty() to request.getHeader("User-Agent")
                return provide(request)
            }
        }
        runBlocking {
            c.settings.current().playlists.forEach { c.settings.removePlaylist(it.id) }
            playlists.forEach { c.settings.savePlaylist(it) }
            assertTrue(c.repository.refresh {})
        }
        return launch()
    }

    protected fun launch(): TvScreen {
        val tv = TvScreen.launch().also { screen = it }
        assertTrue("nothing plays: ${tv.texts()}", tv.waitFor { tv.vm.current.value != null })
        return tv
    }

    /** Takes the screen and its view model down, as when the program closes. */
    protected fun close() {
        screen?.close()
        screen = null
    }

    /** Closes the program and starts it again: App.onCreate reads the saved settings, as at a new start. */
    protected fun restart(): TvScreen {
        close()
        app.onCreate()
        return launch()
    }

    /** Waits until [text] is on screen, then a moment more (a page takes its focus 50 ms after it shows). */
    protected fun TvScreen.shows(text: String, seconds: Int = 10) =
        waitFor(seconds) { texts().any { text in it } }.also { waitFor(1) { false }; frame() }

    /** The texts inside the focused element. */
    protected fun TvScreen.focused(): List<String> {
        frame()
        fun roots(v: View): List<ViewRootForTest> =
            listOfNotNull(v as? ViewRootForTest) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        val out = ArrayList<String>()
        fun texts(n: SemanticsNode) {
            out += n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            n.children.forEach(::texts)
        }
        fun walk(n: SemanticsNode) {
            if (n.config.getOrNull(SemanticsProperties.Focused) == true) texts(n) else n.children.forEach(::walk)
        }
        roots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun TvScreen.nodes(): List<SemanticsNode> {
        frame()
        fun roots(v: View): List<ViewRootForTest> =
            listOfNotNull(v as? ViewRootForTest) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        val nodes = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { nodes += n; n.children.forEach(::walk) }
        roots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return nodes
    }

    /**
     * Where the remote can't reach (a multi-line text field keeps Up and Down to itself while the
     * window is in touch mode): the text field under [label] is given [text], as typing would.
     */
    protected fun TvScreen.fill(label: String, text: String) {
        val nodes = nodes()
        val at = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
        nodes.drop(at).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        idle(150)
    }

    /** ...and the row reading [title] is clicked, as OK on it would. */
    protected fun TvScreen.tap(title: String) {
        fun reads(n: SemanticsNode): Boolean =
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == title } == true || n.children.any(::reads)
        nodes().last { SemanticsActions.OnClick in it.config && reads(it) }.config[SemanticsActions.OnClick].action?.invoke()
        idle(150)
    }

    /** Moves the focus down (then up) the column until the row reading [title] has it. */
    protected fun TvScreen.moveTo(title: String) {
        fun on() = focused().any { it == title || it == "✓  $title" }
        for (key in listOf("DPAD_DOWN", "DPAD_UP")) repeat(10) { if (on()) return; press(key) }
        assertTrue("no row $title: focused ${focused()} of ${texts()}", on())
    }

    /** Moves to the row reading [title] and presses OK on it. */
    protected fun TvScreen.choose(title: String) {
        moveTo(title)
        press("DPAD_CENTER")
        waitFor(1) { false }
    }

    /** Types [text] into the text dialog that just opened and saves it. */
    protected fun TvScreen.answer(text: String) {
        waitFor(1) { false }
        type(text)
        press("ENTER")
        press("DPAD_CENTER")
        waitFor(1) { false }
    }

    /** From live TV: the rail's Settings, then the category [title] of the left column, then its rows. */
    protected fun TvScreen.openSettings(title: String) {
        waitFor(2) { false }
        press("DPAD_LEFT")
        press("DPAD_LEFT")
        repeat(2) { press("DPAD_DOWN") }
        press("DPAD_CENTER")
        assertTrue(texts().toString(), shows("Your TV service and programme guide"))
        moveTo(title)
        press("DPAD_RIGHT")
        waitFor(1) { false }
    }


    @Before
    fun testWorkManager() =
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    @After
    fun tearDown() {
        close()
        // The settings outlive each test's App: no proxy, DNS, user agent or VPN is left behind.
        runBlocking { c.settings.saveNetwork(NetworkSettings()) }
        server.shutdown()
    }
}

class PlaylistSettingsTest : SettingsTest() {
    @Test
    fun playlistPagesReloadAndGuideDaysReachTheirCode() {
        val tv = start()
        val names = { tv.vm.allChannels.value.map { it.name }.toSet() }
        assertTrue(tv.waitFor { names() == setOf("One", "Two", "Three") })
        tv.openSettings("Playlist & guide")

        // A playlist's page: switched off, its channels go; on again, they come back.
        tv.choose("Service A")
        assertTrue(tv.texts().toString(), tv.shows("Use this playlist"))
        tv.choose("Use this playlist")
        assertTrue(names().toString(), tv.waitFor(15) { names() == setOf("Three") })
        tv.choose("Use this playlist")
        assertTrue(names().toString(), tv.waitFor(15) { names() == setOf("One", "Two", "Three") })
        // Moved down, it comes after B.
        tv.choose("Move down")
        assertTrue(tv.waitFor { runBlocking { c.settings.current().playlists.map { it.name } } == listOf("Service B", "Service A") })
        tv.press("BACK")
        assertTrue(tv.texts().toString(), tv.shows("Service A"))

        // Remove takes B and its channels away.
        tv.choose("Service B")
        tv.choose("Remove")
        assertTrue(names().toString(), tv.waitFor(15) { names() == setOf("One", "Two") })
        assertEquals(listOf("Service A"), runBlocking { c.settings.current().playlists.map { it.name } })

        // Reload automatically: every 6 hours reaches the refresh worker.
        tv.choose("Reload automatically")
        tv.choose("Every 6 hours")
        val work = WorkManager.getInstance(app)
        assertTrue(tv.waitFor {
            work.getWorkInfosForUniqueWork("refresh").get().singleOrNull { it.state == WorkInfo.State.ENQUEUED }
                ?.periodicityInfo?.repeatIntervalMillis == TimeUnit.HOURS.toMillis(6)
        })
        assertTrue(tv.texts().toString(), tv.shows("Every 6 hours"))

        // Days of TV guide: with 5 days the guide keeps day 4's programme, not day 6's, after Reload now.
        tv.choose("Days of TV guide")
        tv.choose("5 days")
        assertEquals(5, runBlocking { c.settings.current().guideDays })
        val guides = requests.count { it.first == "/guide.xml" }
        tv.choose("Reload now")
        assertTrue(tv.waitFor(15) { requests.count { it.first == "/guide.xml" } > guides && tv.vm.refreshState.value is io.github.ixdenor.channelbox.data.RefreshState.Done })
        val titles = runBlocking { c.database.programs().observeWindow(0, Long.MAX_VALUE).first().map { it.title } }
        assertTrue(titles.toString(), "Day 4" in titles && "Day 6" !in titles)

        // Clear saved data: the channels are loaded from the provider again.
        val lists = requests.count { it.first == "/a.m3u" }
        tv.choose("Clear saved data")
        assertTrue(tv.waitFor(15) { requests.count { it.first == "/a.m3u" } > lists && names() == setOf("One", "Two") })

        // Add a playlist opens the setup screen.
        tv.choose("Add a playlist")
        assertTrue(tv.texts().toString(), tv.waitFor { tv.texts().any { "M3U" in it } })
    }
}

class PlaybackSettingsTest : SettingsTest() {
    @Test
    fun playbackPageReachesThePictureThePlayerAndTheChannelKeys() {
        val tv = start()
        val zapped = { tv.vm.current.value?.name }
        // The channel keys as they come: note where Channel up leads, then come back.
        tv.press("CHANNEL_UP")
        val up = zapped()
        tv.press("CHANNEL_DOWN")
        val home = zapped()
        tv.openSettings("Playback")

        tv.choose("Picture size")
        tv.choose("Stretch")
        fun playerView(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }
        assertTrue(tv.waitFor { playerView(tv.activity.window.decorView)?.resizeMode == androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL })

        tv.choose("Maximum quality")
        tv.choose("Up to 720p")
        assertTrue(tv.waitFor { tv.vm.player.exo.trackSelectionParameters.maxVideoHeight == 720 })

        tv.choose("Subtitles on by default")
        assertTrue(tv.waitFor { tv.vm.player.captionsByDefault() })

        tv.choose("Software audio decoding")
        assertTrue(tv.texts().toString(), tv.shows("Takes effect the next time Channelbox starts"))
        assertTrue(runBlocking { c.settings.current().preferSoftwareAudio })

        tv.choose("Small window on Home (picture-in-picture)")
        assertTrue(tv.waitFor { tv.vm.settings.value?.pipOnLeave == true })

        // Swapped: Channel down now leads where Channel up did.
        tv.choose("Swap channel up and down")
        assertTrue(tv.waitFor { tv.vm.settings.value?.invertChannelKeys == true })
        // Back on live TV (the program started again on its last channel).
        close()
        val again = launch()
        assertTrue(again.waitFor { again.vm.current.value?.name == home })
        again.waitFor(2) { false }
        repeat(5) { if (again.vm.current.value?.name == home) { again.press("CHANNEL_DOWN"); again.waitFor(1) { again.vm.current.value?.name != home } } }
        assertEquals(up, again.vm.current.value?.name)
    }
}

class NetworkSettingsTest : SettingsTest() {
    private val other = MockWebServer()

    @After
    fun stopOther() = other.shutdown()

    @Test
    fun proxyPageCarriesThePlaylistDownloadThroughTheProxyWithItsLogin() {
        // The proxy on this machine asks for its login, then answers as the provider would.
        val proxied = CopyOnWriteArrayList<RecordedRequest>()
        other.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                proxied += request
                return if (request.getHeader("Proxy-Authorization") == null)
                    MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"proxy\"")
                else if (".ts" in request.requestLine) MockResponse().setBody(Buffer().write(ts))
                else MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Proxied\n${server.url("/one.ts")}\n")
            }
        }
        other.start()
        val tv = start(playlistA)
        tv.openSettings("Network & VPN")
        tv.choose("Proxy")
        tv.choose("HTTP")
        assertTrue(tv.texts().toString(), tv.shows("Restart Channelbox for this to take effect"))
        tv.choose("Host")
        tv.answer("127.0.0.1")
        tv.choose("Port")
        tv.answer(other.port.toString())
        tv.choose("User")
        tv.answer("viewer")
        tv.choose("Password")
        tv.answer("s3cret")
        val net = NetworkSettings(proxyType = "http", proxyHost = "127.0.0.1", proxyPort = other.port, proxyUser = "viewer", proxyPass = "s3cret")
        assertEquals(net, runBlocking { c.settings.current().network })
        assertTrue(tv.texts().toString(), tv.shows("${other.port}"))

        // The client is built at start-up: after a restart the playlist download goes through the proxy.
        val direct = requests.size
        val again = restart()
        again.vm.refreshNow()
        assertTrue(again.waitFor(15) { again.vm.allChannels.value.any { it.name == "Proxied" } })
        val lists = proxied.filter { it.requestLine == "GET ${playlistA.m3uUrl} HTTP/1.1" }
        assertTrue(proxied.map { it.requestLine }.toString(), lists.size >= 2)
        assertEquals(null, lists.first().getHeader("Proxy-Authorization"))
        assertEquals(Credentials.basic("viewer", "s3cret"), lists.last().getHeader("Proxy-Authorization"))
        assertFalse(requests.drop(direct).any { it.first == "/a.m3u" })
    }

    @Test
    fun encryptedDnsPageResolvesTheProviderThroughTheDohAddress() {
        // A DNS-over-HTTPS responder on this machine: every name is 127.0.0.1.
        val asked = CopyOnWriteArrayList<String>()
        other.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val query = if (request.method == "GET")
                    java.util.Base64.getUrlDecoder().decode(request.requestUrl!!.queryParameter("dns")!!)
                else request.body.readByteArray()
                asked += dnsName(query)
                return MockResponse().setHeader("Content-Type", "application/dns-message").setBody(Buffer().write(dnsAnswer(query)))
            }
        }
        other.start()
        val tv = start(playlistA)
        tv.openSettings("Network & VPN")
        tv.choose("Encrypted DNS")
        tv.choose("Custom")
        val doh = other.url("/dns-query").toString()
        tv.answer(doh)
        assertEquals("custom" to doh, runBlocking { c.settings.current().network.let { it.dns to it.dnsCustomUrl } })
        assertTrue(tv.texts().toString(), tv.shows("Restart Channelbox for this to take effect"))

        // After a restart a name only the responder knows leads to the provider.
        val named = Playlist(id = "dns$now", m3uUrl = "http://provider.channelbox.test:${server.port}/b.m3u")
        runBlocking { c.settings.savePlaylist(named) }
        val again = restart()
        again.vm.refreshNow()
        assertTrue(again.waitFor(15) { again.vm.allChannels.value.any { it.name == "Three" } })
        assertTrue(asked.toString(), "provider.channelbox.test" in asked)
    }

    @Test
    fun userAgentPageReachesTheProviderFromThePlaylistDownloadAndThePlayer() {
        val tv = start(playlistA)
        tv.openSettings("Network & VPN")
        tv.choose("User agent")
        tv.choose("Custom")
        tv.answer("LivingRoom/2.0")
        assertEquals("LivingRoom/2.0", runBlocking { c.settings.current().network.userAgent })
        // Taken up at once, without a restart.
        assertFalse(tv.texts().any { "Restart Channelbox" in it })
        val before = requests.size
        tv.vm.refreshNow()
        assertTrue(tv.waitFor(15) { requests.drop(before).any { it == "/a.m3u" to "LivingRoom/2.0" } })
        tv.vm.tune(tv.vm.allChannels.value.first { it.name == "Two" })
        assertTrue(requests.toString(), tv.waitFor(10) { requests.drop(before).any { it == "/two.ts" to "LivingRoom/2.0" } })
    }

    @Test
    fun wireGuardPageLoadsValidatesSavesAndConnectsOnlyThisApp() {
        val config = "[Interface]\nPrivateKey = ${key(1)}\nAddress = 10.7.0.2/32\n\n" +
            "[Peer]\nPublicKey = ${key(2)}\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"
        other.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/wg.conf" -> MockResponse().setBody(config)
                else -> MockResponse().setBody("not a config")
            }
        }
        other.start()
        val tv = start(playlistA)
        tv.openSettings("Network & VPN")
        tv.choose("WireGuard VPN")
        assertTrue(tv.texts().toString(), tv.shows("Or load it from a link"))

        // A link that isn't a config loads, but Save refuses it.
        fun load(path: String) {
            tv.fill("Or load it from a link", other.url(path).toString())
            tv.tap("Load")
            assertTrue(tv.waitFor(10) { ShadowToast.getTextOfLatestToast() == "Loaded – check it and press Save" })
            ShadowToast.reset()
        }
        load("/junk")
        tv.tap("Save the config")
        assertTrue(tv.waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertFalse(ShadowToast.getTextOfLatestToast() == "Saved")
        assertEquals("", runBlocking { c.settings.current().network.vpnConfig })
        ShadowToast.reset()

        load("/wg.conf")
        tv.tap("Save the config")
        assertTrue(tv.waitFor { ShadowToast.getTextOfLatestToast() == "Saved" })
        assertTrue(tv.waitFor { runBlocking { c.settings.current().network.vpnConfig } == config.trim() })

        // Switched on, Android asks once for the VPN permission; granted, the tunnel goes to GoBackend
        // (ShadowGoBackend here) and is up.
        tv.tap("VPN")
        if (org.robolectric.Shadows.shadowOf(tv.activity).nextStartedActivity != null) {
            org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
            tv.tap("VPN")
        }
        assertTrue(tv.waitFor { runBlocking { c.settings.current().network.vpnEnabled } })
        assertTrue(VpnManager.state.value.toString(), tv.waitFor(10) { VpnManager.state.value == VpnManager.State.On })
        tv.tap("VPN")
        assertTrue(tv.waitFor { VpnManager.state.value == VpnManager.State.Off })
    }

    private fun key(n: Int) = java.util.Base64.getEncoder().encodeToString(ByteArray(32) { (it + n).toByte() })

    /** The name asked in a DNS query. */
    private fun dnsName(q: ByteArray): String {
        val labels = ArrayList<String>()
        var i = 12
        while (q[i].toInt() != 0) { labels += String(q, i + 1, q[i].toInt()); i += q[i] + 1 }
        return labels.joinToString(".")
    }

    /** The answer to a DNS query: the question back, and for an A question one A record, 127.0.0.1. */
    private fun dnsAnswer(q: ByteArray): ByteArray {
        var end = 12
        while (q[end].toInt() != 0) end += q[end] + 1
        end += 5
        val typeA = q[end - 4].toInt() == 0 && q[end - 3].toInt() == 1
        val out = java.io.ByteArrayOutputStream()
        out.write(q, 0, 2)
        out.write(byteArrayOf(0x81.toByte(), 0x80.toByte(), 0, 1, 0, if (typeA) 1 else 0, 0, 0, 0, 0))
        out.write(q, 12, end - 12)
        if (typeA) out.write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1))
        return out.toByteArray()
    }
}

/** The rules the network pages rest on. */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val config = "[Interface]\r\nPrivateKey = ${java.util.Base64.getEncoder().encodeToString(ByteArray(32) { 1 })}\r\nAddress = 10.7.0.2/32\r\n" +
        "[Peer]\r\nPublicKey = ${java.util.Base64.getEncoder().encodeToString(ByteArray(32) { 2 })}\r\nAllowedIPs = 0.0.0.0/0\r\n"

    @Test
    fun onlyWhatTheClientReadsAtStartUpNeedsARestart() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        val app = RuntimeEnvironment.getApplication() as App
        val vm = ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(io.github.ixdenor.channelbox.ui.TvViewModel::class.java)
        val start = app.container.startupNetwork
        assertFalse(vm.networkNeedsRestart(start))
        assertFalse(vm.networkNeedsRestart(start.copy(userAgent = "Box/1", vpnEnabled = true, vpnConfig = config, vpnAllApps = true)))
        for (changed in listOf(
            start.copy(dns = "quad9"), start.copy(dnsCustomUrl = "http://127.0.0.1:1/dns-query"), start.copy(proxyType = "socks5"),
            start.copy(proxyHost = "127.0.0.1"), start.copy(proxyPort = 3128), start.copy(proxyUser = "u"), start.copy(proxyPass = "p"),
        )) assertTrue(changed.toString(), vm.networkNeedsRestart(changed))
    }

    @Test
    fun wireGuardConfigIsValidatedAndLimitedToThisApp() {
        assertNull(VpnManager.validate(config))
        assertTrue(VpnManager.validate("[Interface]\nAddress = 10.7.0.2/32\n") != null)
        assertTrue(VpnManager.validate("hello") != null)
        val pkg = "io.github.ixdenor.channelbox"
        val only = VpnManager.onlyThisApp(config, pkg)
        assertEquals(config.lines().take(1) + "IncludedApplications = $pkg" + config.lines().drop(1), only.lines())
        assertNull(VpnManager.validate(only))
        // A config that names its own apps, or has no [Interface], is left as it is.
        val own = config.replace("Address", "ExcludedApplications = com.other\r\nAddress")
        assertEquals(own, VpnManager.onlyThisApp(own, pkg))
        assertEquals("[Peer]\nx = y", VpnManager.onlyThisApp("[Peer]\nx = y", pkg))
    }

    @Test
    fun httpClientTakesTheProxyAndDnsOnlyWhenComplete() {
        fun client(n: NetworkSettings) = io.github.ixdenor.channelbox.data.createHttpClient(n)
        assertNull(client(NetworkSettings(proxyType = "http", proxyHost = "127.0.0.1", proxyPort = 0)).proxy)
        assertNull(client(NetworkSettings(proxyType = "none", proxyHost = "127.0.0.1", proxyPort = 8080)).proxy)
        assertEquals(java.net.Proxy.Type.SOCKS, client(NetworkSettings(proxyType = "socks5", proxyHost = "127.0.0.1", proxyPort = 1080)).proxy?.type())
        assertEquals(java.net.Proxy.Type.HTTP, client(NetworkSettings(proxyType = "http", proxyHost = "127.0.0.1", proxyPort = 3128)).proxy?.type())
        // A custom DNS without an address keeps the system resolver; an unanswering DoH falls back to it.
        assertEquals(okhttp3.Dns.SYSTEM, client(NetworkSettings(dns = "custom")).dns)
        val dead = client(NetworkSettings(dns = "custom", dnsCustomUrl = "http://127.0.0.1:9/dns-query")).dns
        assertEquals(listOf("127.0.0.1"), dead.lookup("localhost").map { it.hostAddress }.filter { it == "127.0.0.1" })
    }
}
