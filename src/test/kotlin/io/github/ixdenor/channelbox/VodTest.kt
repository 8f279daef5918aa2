package io.github.ixdenor.channelbox

import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.os.SystemClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.data.SourceType
import io.github.ixdenor.channelbox.data.vodId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.robolectric.util.ReflectionHelpers
import provider.StubProvider

/** Movies and series from the running program, with the stand-in provider (stubs/provider) as the source. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class VodTest {
    private val c get() = (RuntimeEnvironment.getApplication() as App).container
    private val provider = StubProvider(port = 0, host = "127.0.0.1").start()
    private val base get() = "http://127.0.0.1:${provider.boundPort}"
    private val xtream get() = Playlist(id = "vod-x", type = SourceType.XTREAM, xtServer = base, xtUser = "demo", xtPass = "demo")

    private var screen: TvScreen? = null


    @After
    fun tearDown() {
        // The screen and its view model (with the player) are taken down, so nothing of this test
        // keeps running into the next one.
        screen?.close()
        provider.stop()
    }

    /** Makes [p] the only playlist and starts the program, once it has loaded. */
    private fun start(p: Playlist): TvScreen {
        runBlocking {
            c.settings.current().playlists.forEach { c.settings.removePlaylist(it.id) }
            c.settings.setPinHash(null)
            c.settings.savePlaylist(p)
        }
        // The program loads the new playlist itself as it starts.
        val tv = TvScreen.launch().also { screen = it }
        assertTrue(tv.texts().toString(), tv.waitFor(30) { tv.vm.movieCount.value > 0 && tv.vm.allChannels.value.isNotEmpty() })
        return tv
    }

    /** Short presses of [keys] as a remote's D-pad sends them. */
    private fun TvScreen.keys(vararg keys: String) = keys.forEach { key ->
        awaitFocus()
        val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
        val t = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(
            KeyEvent(t, t, action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD),
        )
        settle()
    }

    /** Lets [ms] pass with a frame drawn every 50 ms, so focus requests find their lazy items laid out. */
    private fun TvScreen.settle(ms: Int = 400) = repeat(ms / 50) { frame(); idle(50) }

    /** From live TV through the groups menu to the rail's Movies (or, one further, TV Shows). */
    private fun TvScreen.openLibrary(shows: Boolean) {
        assertTrue(texts().toString(), waitFor { vm.movieCount.value > 0 && vm.showCount.value > 0 })
        keys("DPAD_LEFT", "DPAD_LEFT", "DPAD_DOWN")
        if (shows) keys("DPAD_DOWN")
        keys("DPAD_CENTER")
        assertTrue(texts().toString(), shows(if (shows) "TV Shows" else "Movies"))
    }

    /** Picks the entry that shows [text], as a tap would. */
    private fun TvScreen.pick(text: String) {
        frame()
        fun views(v: android.view.View): List<android.view.View> =
            listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) n else n.children.firstNotNullOfOrNull(::find)
        val node = views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
            .firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode) } ?: error("no \"$text\" in ${texts()}")
        // The entry itself, or (a poster's title sits under it) the clickable beside it.
        val entry = generateSequence(node) { it.parent }.firstNotNullOfOrNull { a ->
            a.takeIf { SemanticsActions.OnClick in it.config } ?: a.children.firstOrNull { SemanticsActions.OnClick in it.config }
        } ?: error("\"$text\" can't be picked")
        entry.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    /** The texts of the entry that has the focus. */
    private fun TvScreen.focused(): List<String> {
        frame()
        fun views(v: android.view.View): List<android.view.View> =
            listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        val nodes = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
        return nodes.lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?.let { all(it) }.orEmpty().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    private fun TvScreen.shows(vararg want: String) = waitFor(8) { frame(); texts().containsAll(want.toList()) }

    private fun TvScreen.playing() = waitFor(15) { vm.player.exo.playbackState == Player.STATE_READY && vm.player.exo.duration > 0 }

    @Test
    fun xtreamMoviesAndSeriesOpenFromTheRailAndPlay() {
        val tv = start(xtream)
        tv.openLibrary(shows = false)
        assertTrue(tv.texts().toString(), tv.shows("4 movies", "All movies", "Action", "Drama", "Kids", "Red Planet", "Blue Harbour", "Green Valley", "Yellow Kite"))
        tv.snapshot("vod-movies")

        // Search from two letters on.
        tv.keys("DPAD_UP")
        tv.type("h")
        assertTrue(tv.texts().toString(), tv.shows("Type at least 2 letters"))
        tv.type("ar")
        assertTrue(tv.texts().toString(), tv.shows("Results for “har”", "Blue Harbour"))
        assertFalse(tv.texts().contains("Red Planet"))

        tv.keys("BACK", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("TV Shows", "2 shows", "The Lighthouse", "Office Hours"))
        tv.pick("The Lighthouse")
        // get_series_info: two seasons, the first one's episodes listed and the first one focused.
        assertTrue(tv.texts().toString(), tv.shows("The Lighthouse", "Season 1", "Season 2", "1. Arrival", "2. The Storm", "3. Low Tide"))
        tv.snapshot("vod-show")
        assertTrue(tv.focused().toString(), tv.waitFor { "1. Arrival" in tv.focused() })
        tv.keys("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("The Lighthouse", "S1 E1  ·  Arrival"))
        assertTrue(tv.playing())
        // The title is 2 minutes long, less its last frame.
        assertTrue(tv.vm.player.exo.duration in 119_000L..120_000L)
        tv.snapshot("vod-playback")

        // The transport: OK pauses, ▶ skips 30 s on the scrubber.
        tv.keys("DPAD_CENTER")
        assertFalse(tv.vm.player.exo.playWhenReady)
        val at = tv.vm.player.exo.currentPosition
        tv.keys("DPAD_RIGHT")
        assertTrue(tv.shows("+30 s"))
        assertEquals(at + 30_000, tv.vm.player.exo.currentPosition)
    }

    @Test
    fun m3uEntriesSplitIntoMoviesAndEpisodes() {
        val tv = start(Playlist(id = "vod-m", m3uUrl = "$base/list.m3u"))
        assertEquals(3, runBlocking { c.repository.allChannels() }.size)
        tv.openLibrary(shows = true)
        assertTrue(tv.texts().toString(), tv.shows("2 shows", "Drama", "Comedy", "The Lighthouse", "Office Hours"))
        tv.pick("The Lighthouse")
        // Named "The Lighthouse S02E01 Arrival" and so on: one show, its seasons and episodes.
        assertTrue(tv.texts().toString(), tv.shows("Season 1", "3", "Season 2", "2", "1. Arrival", "2. The Storm", "3. Low Tide"))
        tv.keys("BACK", "BACK", "DPAD_UP", "DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Movies", "4 movies", "Red Planet (2019)", "Yellow Kite (2022)"))
    }

    @Test
    fun leavingSavesThePositionAndTheNextPlayOffersResume() {
        val tv = start(xtream)
        tv.openLibrary(shows = false)
        tv.shows("Red Planet")
        // By the remote: the library opens on its category, the arrows go to a poster, OK plays it.
        assertTrue(tv.focused().toString(), tv.waitFor { "All movies" in tv.focused() })
        tv.keys("DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.playing())
        val duration = tv.vm.player.exo.duration
        tv.keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT")
        tv.keys("BACK")

        assertTrue(tv.texts().toString(), tv.shows("Continue watching", "Red Planet"))
        val id = vodId(xtream.id, "$base/movie/demo/demo/101.mp4")
        val saved = runBlocking { c.repository.vod.progress(id) }
            ?: error(runBlocking { c.repository.vod.observeProgress().first() }.toString())
        assertTrue(saved.position in 90_000L..95_000L)
        assertEquals(duration, saved.duration)

        tv.pick("Red Planet")
        val stoppedAt = "Stopped at %d:%02d".format(saved.position / 60_000, saved.position / 1000 % 60)
        assertTrue(tv.texts().toString(), tv.shows("Red Planet", stoppedAt, "Resume", "Start over"))
        tv.pick("Resume")
        assertTrue(tv.playing())
        assertTrue(tv.vm.player.exo.currentPosition >= 90_000L)
    }

    @Test
    fun lockedCategoryAsksForThePin() {
        val tv = start(xtream)
        tv.vm.changePin()
        assertTrue(tv.vm.submitPin("1234"))
        tv.openLibrary(shows = false)
        tv.shows("Drama")
        assertTrue(tv.focused().toString(), tv.waitFor { "All movies" in tv.focused() })
        // Hold OK on Drama: locked (the PIN was just entered), then the unlock window ends.
        tv.keys("DPAD_DOWN", "DPAD_DOWN")
        tv.hold("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Drama locked"))
        tv.vm.lockNow()

        tv.pick("Drama")
        assertTrue(tv.texts().toString(), tv.shows("Enter your PIN to open Drama"))
        tv.keys("1", "2", "3", "4")
        assertTrue(tv.texts().toString(), tv.waitFor { tv.focused(); "Green Valley" in tv.texts() && "Red Planet" !in tv.texts() })
    }
}
