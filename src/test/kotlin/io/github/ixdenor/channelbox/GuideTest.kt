package io.github.ixdenor.channelbox

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.ui.TvViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The guide, the guide search and catch-up, driven through MainActivity with a playlist and an
 * XMLTV guide from a local provider. Channel One has catch-up (shift, 3 days); Two has none.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class GuideTest {
    private val server = MockWebServer()
    private val requests = CopyOnWriteArrayList<String>()
    private val now = System.currentTimeMillis()
    private val min = 60_000L
    private val morning = now - 180 * min to now - 20 * min
    private val midday = now - 20 * min to now + 20 * min
    private val evening = now + 20 * min to now + 180 * min

    private fun xmltvTime(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

    private fun programme(channel: String, time: Pair<Long, Long>, title: String) =
        "<programme start=\"${xmltvTime(time.first)}\" stop=\"${xmltvTime(time.second)}\" channel=\"$channel\">" +
            "<title>$title</title></programme>\n"

    /** Starts the program with the provider's playlist and guide loaded through its own refresh. */
    private fun start(): TvScreen {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request.path!!
                return when (request.path) {
                    "/list.m3u" -> MockResponse().setBody(
                        "#EXTM3U x-tvg-url=\"${server.url("/guide.xml")}\"\n" +
                            "#EXTINF:-1 tvg-id=\"one.tv\" catchup=\"shift\" catchup-days=\"3\",One\n" +
                            "${server.url("/one.ts")}\n" +
                            "#EXTINF:-1 tvg-id=\"two.tv\",Two\n" +
                            "${server.url("/two.ts")}\n",
                    )
                    "/guide.xml" -> MockResponse().setBody(
                        "<?xml version=\"1.0\"?>\n<tv>\n<channel id=\"one.tv\"><display-name>One</display-name></channel>\n" +
                            "<channel id=\"two.tv\"><display-name>Two</display-name></channel>\n" +
                            programme("one.tv", morning, "Morning Show") +
                            programme("one.tv", midday, "Midday News") +
                            programme("one.tv", evening, "Evening Film") +
                            programme("two.tv", morning, "Old Match") +
                            programme("two.tv", midday.first to evening.second, "Long Match") +
                            "</tv>\n",
                    )
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        val settings = (RuntimeEnvironment.getApplication() as App).container.settings
        runBlocking {
            settings.current().playlists.forEach { settings.removePlaylist(it.id) }
            settings.savePlaylist(Playlist(id = "guide-test", m3uUrl = server.url("/list.m3u").toString()))
        }
        val tv = TvScreen.launch().also { screen = it }
        tv.vm.refreshNow()
        assertTrue("guide loaded", tv.waitFor(30) { tv.vm.guidePrograms.value["one.tv"]?.any { it.start == midday.first / 1000 * 1000 } == true })
        // the last channel watched is kept in the settings across tests: begin on One
        val one = { tv.vm.allChannels.value.firstOrNull { it.streamUrl == server.url("/one.ts").toString() } }
        assertTrue(tv.waitFor { one() != null })
        tv.vm.tune(one()!!)
        return tv
    }

    private var screen: TvScreen? = null


    @After
    fun tearDown() {
        // The screen and its view model (with the player) are taken down, so nothing of this test
        // keeps running into the next one.
        screen?.close()
        server.shutdown()
    }

    /** Waits until the screen shows all of [texts] (within its lines); each look draws a frame, as the display would. */
    private fun TvScreen.shows(vararg texts: String) = waitFor(10) {
        val now = shown()
        texts.all { want -> now.any { want in it } }
    }

    /** The on-screen bounds of the [nth] text node reading [text]. */
    private fun TvScreen.boundsOf(text: String, nth: Int = 0): android.graphics.Rect {
        fun roots(v: View): List<ViewRootForTest> =
            listOfNotNull(v as? ViewRootForTest) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        val nodes = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { nodes += n; n.children.forEach(::walk) }
        roots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        val b = nodes.filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.endsWith(text) } == true }[nth].boundsInRoot
        return android.graphics.Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())
    }

    /** The colour of a programme cell just left of its title. */
    private fun TvScreen.cellColour(title: String, nth: Int = 0): Int {
        val b = boundsOf(title, nth)
        return snapshot("guide-cell").getPixel(b.left - 4, b.centerY())
    }

    @Test
    fun guideShowsTheWindowTunesAndOpensTheProgrammeMenu() {
        val tv = start()
        tv.press("GUIDE")
        assertTrue(tv.texts().toString(), tv.shows("Midday News", "Evening Film", "Two", "Long Match"))
        tv.snapshot("guide")

        // ▶ moves the focus to the next programme: the details and the highlight follow it
        tv.press("DPAD_RIGHT")
        assertEquals("Evening Film", tv.texts().first())
        val accent = Color.rgb(0x3D, 0x8B, 0xFD)
        assertEquals(accent, tv.cellColour("Evening Film", 1))
        assertNotEquals(accent, tv.cellColour("Midday News"))

        // OK on a future programme opens its menu; Record schedules it, the menu then offers to cancel
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Record", "Close"))
        tv.waitFor(1) { false } // the menu's first button takes the focus
        tv.press("DPAD_CENTER")
        val key = TvViewModel.recordingKey(tv.vm.current.value!!.id, evening.first / 1000 * 1000)
        assertTrue("recording scheduled", tv.waitFor(5) { key in tv.vm.recordingKeys.value })
        tv.waitFor(1) { false }
        tv.press("MENU")
        assertTrue(tv.texts().toString(), tv.shows("Cancel recording"))
        tv.press("BACK")
        assertFalse(tv.texts().toString(), "Close" in tv.texts())

        // OK on the current programme of another row tunes that channel
        tv.waitFor(1) { false }
        tv.press("DPAD_DOWN")
        tv.press("DPAD_CENTER")
        assertTrue(tv.waitFor(3) { tv.vm.current.value?.name == "Two" })
        assertTrue("/two.ts" in requests)
        assertFalse("Evening Film" in tv.texts())
    }

    @Test
    fun pastProgrammeOnACatchupChannelPlaysFromTheArchive() {
        val tv = start()
        tv.press("GUIDE")
        assertTrue(tv.texts().toString(), tv.shows("Midday News"))
        // ◀ reaches the past programme; OK plays it from the provider's archive (shift mode)
        tv.press("DPAD_LEFT")
        assertTrue(tv.texts().toString(), tv.shows("Morning Show", "↺ Catch-up available – press OK to watch"))
        tv.press("DPAD_CENTER")
        val archive = "/one.ts?utc=${morning.first / 1000}&lutc="
        assertTrue("$archive in $requests", tv.waitFor(5) { requests.any { it.startsWith(archive) } })
        assertFalse(tv.vm.player.isLive)
        assertTrue(tv.texts().toString(), tv.shows("Morning Show", "One", "0:00"))
        tv.snapshot("catchup")

        // the transport: OK pauses, ▶ skips ahead
        tv.press("DPAD_CENTER")
        assertFalse(tv.vm.player.exo.playWhenReady)
        tv.press("DPAD_RIGHT")
        assertEquals(30_000L, tv.vm.player.exo.currentPosition)
        assertTrue(tv.texts().toString(), tv.shows("+30 s"))

        // Back returns to the guide and to live TV
        tv.press("BACK")
        assertTrue(tv.texts().toString(), tv.shows("Midday News", "Evening Film"))
        assertTrue(tv.vm.player.isLive)

        // the focus keeps its time from row to row: a past programme on a channel without
        // catch-up only gets the menu
        tv.press("DPAD_DOWN")
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Old Match", "Close"))
        assertFalse("Watch catch-up" in tv.texts())
    }

    @Test
    fun guideSearchListsMatchesAndPicksThem() {
        val tv = start()
        // Back opens the groups menu; the rail's Search opens the guide search
        tv.press("BACK")
        tv.press("DPAD_LEFT")
        tv.press("DPAD_UP")
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Search the guide"))
        tv.waitFor(1) { false } // the query field takes the focus
        tv.type("Match")
        assertTrue(tv.texts().toString(), tv.shows("2 found", "Old Match", "Long Match", "Finished", "On now"))
        // Long Match began 20 minutes ago: today, or yesterday just after midnight.
        val day = if (java.time.Instant.ofEpochMilli(midday.first).atZone(java.time.ZoneId.systemDefault()).toLocalDate() == java.time.LocalDate.now()) "Today" else "Yesterday"
        assertTrue(tv.texts().toString(), tv.texts().any { it.contains("Two  ·  $day") })
        tv.snapshot("search")

        // a finished programme without catch-up opens the programme menu; Back returns to the results
        tv.press("ENTER") // the keyboard's Next: on to the results
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Old Match", "Add to favourites", "Close"))
        tv.press("BACK")
        assertTrue(tv.texts().toString(), tv.waitFor { "Add to favourites" !in tv.texts() })
        assertTrue(tv.texts().toString(), tv.shows("2 found"))

        // the one on now tunes its channel
        tv.waitFor(1) { false } // the first result takes the focus
        tv.press("DPAD_DOWN")
        tv.press("DPAD_CENTER")
        assertTrue(tv.waitFor(3) { tv.vm.current.value?.name == "Two" })
        assertFalse("Search the guide" in tv.texts())
    }
}
