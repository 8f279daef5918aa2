/*
 * Drives the activity with remote key events against a local provider. remote() builds a down and
 * up pair that appears to come from an external D-pad device. Provider serves an M3U playlist with
 * channel numbers, groups and guide ids, an XMLTV guide with a current and a next programme per
 * channel, and a segment for every .ts path. Each PlayerKeysTest test calls watching(), which
 * saves that playlist and guide, makes One the last channel, launches the screen and waits for
 * playback and guide data. The test then checks the current channel, stream, shown texts, filter,
 * favourites or finishing state.
 */
package io.github.ixdenor.channelbox

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import io.github.ixdenor.channelbox.data.BackAction
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.ui.ChannelFilter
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** A remote control: a D-pad device that isn't virtual, so text fields move focus on its arrows too. */
private val REMOTE: InputDevice = InputDeviceBuilder.newBuilder().setId(7).setName("Remote").setExternal(true)
    .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD)
    .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build()

/** A short press of [key] on the remote (a KeyEvent name without KEYCODE_). */
internal fun TvScreen.remote(key: String) {
    awaitFocus()
    // The KEYCODE_ prefix is added here, so "DPAD_UP" becomes KEYCODE_DPAD_UP and "1" becomes
    // KEYCODE_1.
    val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
    val t = SystemClock.uptimeMillis()
    // Both events share downTime t, and the up comes 50 ms later, so the pair reads as one short
    // press.
    for ((action, time) in listOf(KeyEvent.ACTION_DOWN to t, KeyEvent.ACTION_UP to t + 50)) {
        // The arguments are downTime, eventTime, action, code, no repeat, no meta state, the
        // remote's device id, scan code 0, no flags, and the remote's sources.
        val ev = KeyEvent(t, time, action, code, 0, 0, REMOTE.id, 0, 0, REMOTE.sources)
        // The shadow's device is set directly, so getDevice() returns REMOTE rather than looking
        // the id up.
        Shadow.extract<ShadowInputEvent>(ev).setDevice(REMOTE)
        activity.dispatchKeyEvent(ev)
    }
    idle(150)
}

/**
 * A provider on a local HTTP server: an M3U playlist of three channels in two groups (News: One, Two;
 * Sport: Three; numbers 101-103) naming its XMLTV guide, the guide, and a playable .ts stream per channel.
 */
internal class Provider {
    val server = MockWebServer()
    /**
     * now is fixed once, so every guide time shares one base. The current programme runs from one
     * hour before to one hour after it, and the next fills the following hour.
     */
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L
    private val ts = File("src/test/streams/hls/s0.ts").readBytes()

    /**
     * Formats in UTC with a numeric zone, so time 0 becomes "19700101000000 +0000".
     */
    private fun xmltvTime(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

    val m3u get() = server.url("/list.m3u").toString()
    val guide get() = server.url("/guide.xml").toString()
    /**
     * Lowercases the name, so "One" maps to /one.ts, the path the playlist lists.
     */
    fun stream(name: String) = server.url("/${name.lowercase()}.ts").toString()

    init {
        server.dispatcher = object : Dispatcher() {
            // Index i gives numbers 101 to 103. Channel One's entry reads #EXTINF:-1
            // tvg-id="one.tv" tvg-chno="101" group-title="News",One, followed by its stream URL.
            // The guide's channel ids match these tvg-ids, and its titles are the lowercase id
            // plus "news" or "film".
            override fun dispatch(request: RecordedRequest) = when (val path = request.path) {
                "/list.m3u" -> MockResponse().setBody(
                    "#EXTM3U\n" + listOf("One" to "News", "Two" to "News", "Three" to "Sport")
                        .withIndex().joinToString("") { (i, ch) ->
                            "#EXTINF:-1 tvg-id=\"${ch.first.lowercase()}.tv\" tvg-chno=\"${101 + i}\" group-title=\"${ch.second}\",${ch.first}\n" +
                                "${stream(ch.first)}\n"
                        },
                )
                "/guide.xml" -> MockResponse().setBody(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" +
                        listOf("one", "two", "three").joinToString("") { id ->
                            "<channel id=\"$id.tv\"><display-name>$id</display-name></channel>\n" +
                                "<programme start=\"${xmltvTime(now - hour)}\" stop=\"${xmltvTime(now + hour)}\" channel=\"$id.tv\"><title>$id news</title></programme>\n" +
                                "<programme start=\"${xmltvTime(now + hour)}\" stop=\"${xmltvTime(now + 2 * hour)}\" channel=\"$id.tv\"><title>$id film</title></programme>\n"
                        } + "</tv>\n",
                )
                else -> if (path!!.endsWith(".ts")) MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(ts))
                else MockResponse().setResponseCode(404)
            }
        }
        // Starting in init means the URLs and the guide are served from the moment a Provider
        // exists.
        server.start()
    }
}

/**
 * Watching TV with the remote, through MainActivity: zapping, typing a number, the banner, the channel
 * list with its groups and favourites, and Back by its setting.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlayerKeysTest {
    /**
     * A getter, so it reads the application Robolectric sets up for the current test.
     */
    private val settings get() = (RuntimeEnvironment.getApplication() as App).container.settings
    private lateinit var provider: Provider
    /**
     * A list, because backFollowsTheBackButtonSetting launches three screens and tearDown closes
     * them all.
     */
    private val screens = ArrayList<TvScreen>()

    @Before
    fun setUp() {
        provider = Provider()
    }

    @After
    fun tearDown() {
        screens.forEach { it.close() }
        provider.server.shutdown()
    }

    /** Starts the program with the provider's playlist and guide loaded, watching channel One. */
    private fun watching(): TvScreen {
        runBlocking {
            settings.current().playlists.forEach { settings.removePlaylist(it.id) }
            settings.savePlaylist(Playlist(id = "keys", m3uUrl = provider.m3u, epgUrl = provider.guide))
            // Saving One's stream as the last channel makes the app start on One without an
            // explicit tune.
            settings.setLastChannel(provider.stream("One"))
        }
        val tv = TvScreen.launch().also { screens += it }
        assertTrue("channel One plays", tv.waitFor(30) { tv.vm.current.value?.streamUrl == provider.stream("One") })
        // The guide is keyed by tvg-id, so entries under "two.tv" show that the XMLTV file was
        // fetched and matched.
        assertTrue("guide loaded", tv.waitFor(30) { tv.vm.upcoming.value["two.tv"].orEmpty().isNotEmpty() })
        return tv
    }

    private fun TvScreen.channel() = vm.current.value?.name
    private fun TvScreen.playing() = vm.player.exo.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun upAndDownZapAndTheStreamFollows() {
        val tv = watching()
        // UP moves to the next channel in list order. From Two, two DOWN presses go to One and
        // then wrap to Three.
        tv.remote("DPAD_UP")
        assertEquals("Two", tv.channel())
        assertTrue(tv.waitFor { tv.playing() == provider.stream("Two") && tv.vm.player.exo.playbackState != Player.STATE_IDLE })
        tv.remote("DPAD_DOWN")
        tv.remote("DPAD_DOWN")
        assertEquals("the list wraps round", "Three", tv.channel())
        assertTrue(tv.waitFor { tv.playing() == provider.stream("Three") })
    }

    @Test
    fun digitsTuneANumber() {
        val tv = watching()
        tv.remote("1")
        tv.remote("0")
        tv.remote("3")
        // While digits are being typed, the number shows but the channel stays One. After a 2.5 s
        // idle, 103 tunes Three.
        assertTrue(tv.shown().toString(), "103" in tv.shown())
        assertEquals("One", tv.channel())
        tv.idle(2_500)
        assertTrue(tv.waitFor { tv.channel() == "Three" })
        // OK tunes at once, without the wait.
        tv.remote("1")
        tv.remote("0")
        tv.remote("2")
        // OK commits the typed 102 at once, so Two is current with no wait.
        tv.remote("DPAD_CENTER")
        assertEquals("Two", tv.channel())
    }

    @Test
    fun theBannerShowsNowAndNextFromTheGuide() {
        val tv = watching()
        tv.remote("DPAD_UP")
        assertTrue(tv.shown().toString(), tv.waitFor { tv.shown().any { it.endsWith("two news") } })
        assertTrue(tv.shown().toString(), tv.shown().any { it.startsWith("Next") && it.endsWith("two film") })
        tv.snapshot("banner")
    }

    @Test
    fun okOpensTheChannelListAndLeftRightChangeItsGroup() {
        val tv = watching()
        tv.remote("DPAD_CENTER")
        assertTrue(tv.shown().toString(), listOf("One", "Two", "Three").all { it in tv.shown() })
        tv.snapshot("channel-list")
        // RIGHT steps the filter from All to Favorites and then to the first group, News, which
        // hides Sport's Three. Two LEFT presses return to All.
        tv.remote("DPAD_RIGHT")
        assertEquals(ChannelFilter.Favorites, tv.vm.filter.value)
        tv.remote("DPAD_RIGHT")
        assertEquals(tv.shown().toString(), "News", tv.vm.filter.value.label)
        assertFalse(tv.shown().toString(), "Three" in tv.shown())
        tv.remote("DPAD_LEFT")
        tv.remote("DPAD_LEFT")
        assertEquals(ChannelFilter.All, tv.vm.filter.value)
        tv.remote("DPAD_DOWN")
        // DOWN moves from One's row to Two's, and OK tunes it.
        tv.remote("DPAD_CENTER")
        assertEquals("OK on a row tunes it", "Two", tv.channel())
    }

    @Test
    fun longOkInTheChannelListMakesAFavourite() {
        val tv = watching()
        tv.remote("DPAD_CENTER")
        tv.remote("DPAD_DOWN")
        // A long press on Two's row toggles Two's favourite status without tuning, and a second
        // long press clears it.
        tv.hold("DPAD_CENTER")
        val two = tv.vm.allChannels.value.first { it.name == "Two" }
        assertTrue(tv.waitFor { two.id in tv.vm.favorites.value })
        assertEquals("the long press doesn't tune", "One", tv.channel())
        tv.hold("DPAD_CENTER")
        assertTrue(tv.waitFor { two.id !in tv.vm.favorites.value })
    }

    @Test
    fun backFollowsTheBackButtonSetting() {
        // The setting is saved before watching() launches each new screen. Under ASK_EXIT, two
        // BACK presses bring the exit prompt and a third confirms it.
        runBlocking { settings.setBackAction(BackAction.ASK_EXIT) }
        val tv = watching()
        tv.remote("BACK")
        tv.remote("BACK")
        assertTrue(tv.shown().toString(), "Exit Channelbox?" in tv.shown())
        tv.remote("BACK")
        assertTrue(tv.activity.isFinishing)

        // Under OPEN_GUIDE, two BACK presses show One's current programme and the activity keeps
        // running.
        runBlocking { settings.setBackAction(BackAction.OPEN_GUIDE) }
        val tv2 = watching()
        tv2.remote("BACK")
        tv2.remote("BACK")
        assertTrue(tv2.shown().toString(), tv2.waitFor { tv2.shown().any { it.endsWith("one news") } })
        assertFalse(tv2.activity.isFinishing)

        // Under EXIT, two BACK presses finish the activity with no prompt.
        runBlocking { settings.setBackAction(BackAction.EXIT) }
        val tv3 = watching()
        tv3.remote("BACK")
        tv3.remote("BACK")
        assertTrue(tv3.activity.isFinishing)
    }
}
