/*
 * Drives the app's main activity against a local HTTP server that serves a five-channel M3U list,
 * a two-audio-track stream for One and a short segment for every other .ts path. Each test calls
 * start(), which wires the server, clears stored playlists, saves this provider, launches the
 * screen and waits until One is playing. The tests then reach the options panel, multi-view tiles
 * and picture-in-picture through key presses, finger taps found through the Compose semantics
 * tree, and direct activity callbacks. tearDown closes the screen and stops the server.
 */
package io.github.ixdenor.channelbox

import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.github.ixdenor.channelbox.data.Playlist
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Options, multi-view and picture-in-picture through MainActivity, with live channels from a local
 * provider: One plays a stream with two audio tracks (English and German, made by ffmpeg in
 * src/test/streams/two-audio.ts), the others the one-second segment src/test/streams/hls/s0.ts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class OptionsMultiViewPipTest {
    /**
     * JUnit builds a fresh instance for each test method, so every test gets its own server and
     * port.
     */
    private val server = MockWebServer()
    /**
     * Order matters: the playlist lists channels in this order, so picker DOWN presses count
     * through it, and start() waits until exactly this many channels are loaded.
     */
    private val names = listOf("One", "Two", "Three", "Four", "Five")
    /**
     * Stays null until start() launches, so tearDown's ?. skips closing when a test fails earlier.
     */
    private var screen: TvScreen? = null


    @After
    fun tearDown() {
        screen?.close()
        server.shutdown()
    }

    /** Starts the program with the provider's five channels, watching One. */
    private fun start(pip: Boolean = false): TvScreen {
        // Relative paths resolve against the working directory, so the tests must run from the
        // module root.
        val twoAudio = File("src/test/streams/two-audio.ts").readBytes()
        val segment = File("src/test/streams/hls/s0.ts").readBytes()
        // The dispatcher is set before start() so the first request is already routed. For "Two"
        // the list gets "#EXTINF:-1,Two" followed by the server's /Two.ts URL. /One.ts gets the
        // two-audio file, any other .ts path the segment, and anything else a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (val path = request.path!!) {
                "/list.m3u" -> MockResponse().setBody(
                    "#EXTM3U\n" + names.joinToString("") { "#EXTINF:-1,$it\n${server.url("/$it.ts")}\n" },
                )
                "/One.ts" -> MockResponse().setBody(Buffer().write(twoAudio))
                else -> if (path.endsWith(".ts")) MockResponse().setBody(Buffer().write(segment))
                else MockResponse().setResponseCode(404)
            }
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // The pip flag sets both the device feature and the leave-to-PiP setting, so
        // homeLeavesFullScreenOnlyWithTheSettingOn sees both off.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, pip)
        val settings = (app as App).container.settings
        runBlocking {
            // Every stored playlist is removed first, so only this provider's channels load. The
            // block finishes before the activity launches.
            settings.current().playlists.forEach { settings.removePlaylist(it.id) }
            settings.savePlaylist(Playlist(id = "options-test", m3uUrl = server.url("/list.m3u").toString()))
            // Starting at scale 0 makes the change to 1 after tapping Zoom observable in the
            // options test.
            settings.setVideoScale(0)
            settings.setPipOnLeave(pip)
        }
        // screen is assigned at once, so tearDown closes it even if a later wait fails.
        val tv = TvScreen.launch().also { screen = it }
        tv.vm.refreshNow()
        assertTrue(tv.waitFor(30) { tv.vm.allChannels.value.size == names.size })
        // Every test relies on One being the current, playing channel when start() returns.
        tv.vm.tune(channel(tv, "One"))
        assertTrue(tv.waitFor(20) { tv.vm.player.exo.isPlaying })
        return tv
    }

    private fun channel(tv: TvScreen, name: String) = tv.vm.allChannels.value.first { it.name == name }

    /**
     * Walks every attached Compose root depth-first, parents before children. It uses the unmerged
     * tree, so each Text node appears on its own rather than merged into its clickable row.
     */
    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // TvScreen's private static "roots" list is read by reflection, so renaming that field
        // breaks every tap at run time.
        val roots = ReflectionHelpers.getStaticField<List<ViewRootForTest>>(TvScreen::class.java, "roots")
        // Detached roots, such as dismissed popups, are skipped so their stale texts are never
        // matched.
        roots.filter { it.view.isAttachedToWindow }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** A finger's tap on the text [label] shown on screen. */
    private fun TvScreen.tap(label: String) {
        // lastOrNull takes the final match in walk order, so when a label appears twice, the node
        // met later in the walk wins. The error lists the screen's texts to explain the failure.
        fun find() = nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            ?: error("no \"$label\" on screen: ${texts()}")
        // Below the fold of a scrolling panel: the row is pressed as the remote's OK would.
        if (find().let { it.positionInWindow.y + it.size.height } > activity.window.decorView.height) {
            // A touch below the window would not reach the row, so the walk climbs from the text
            // node to the nearest ancestor with OnClick and invokes it. For example, a row at y
            // 500 that is 60 high ends at 560, past a 540-high decor view. first() throws if no
            // ancestor is clickable.
            generateSequence(find()) { it.parent }.first { SemanticsActions.OnClick in it.config }
                .config[SemanticsActions.OnClick].action?.invoke()
            return idle(150)
        }
        // find() runs again here because the earlier result only decided the branch. The bounds
        // are window coordinates, the same space dispatchTouchEvent uses.
        val at = find().boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        // Down and up come 50 ms apart at the same point, a short tap rather than a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        idle(150)
    }

    /**
     * Substring match, so "German" matches any text that contains it, such as a track label with
     * more words.
     */
    private fun TvScreen.shows(text: String) = texts().any { it.contains(text) }

    /** The video views on screen. */
    private fun TvScreen.playerViews(): List<PlayerView> {
        // Descends through ViewGroups but not into a PlayerView once found. Compose-hosted video
        // views are reached because they sit in the activity's view tree.
        val out = ArrayList<PlayerView>()
        fun walk(v: View) { if (v is PlayerView) out += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(activity.window.decorView)
        return out
    }

    /** The tiles' players (every video view but the main one's). */
    private fun TvScreen.tilePlayers(): List<Player> = playerViews().mapNotNull { it.player }.filter { it !== vm.player.exo }

    @Test
    fun optionsPicksAudioQualityAndPictureSizeOnThePlayerAndReturns() {
        val tv = start()
        // The two-audio stream for One yields exactly two audio tracks once they are parsed.
        assertTrue(tv.waitFor(20) { tv.vm.player.audioTracks().size == 2 })
        tv.press("MENU")
        assertTrue(tv.texts().toString(), tv.shows("Audio & subtitles"))
        // The label is taken from the player rather than written out, so the tap matches however
        // the player formats it.
        val german = tv.vm.player.audioTracks().first { it.label.startsWith("German") }
        tv.tap(german.label)
        assertTrue(tv.waitFor(10) { tv.vm.player.audioTracks().single { it.selected }.label == german.label })
        val video = tv.vm.player.videoTracks()
        assertEquals(video.toString(), 2, video.size)
        tv.tap(video[1].label)
        // This is checked without waiting, so the tap itself must leave a video override in the
        // track selection parameters.
        assertTrue(tv.vm.player.exo.trackSelectionParameters.overrides.keys.any { it.type == C.TRACK_TYPE_VIDEO })
        assertTrue(tv.waitFor { tv.vm.player.videoTracks()[1].selected })
        tv.tap("Zoom (fill screen)")
        assertTrue(tv.texts().toString(), tv.waitFor { tv.vm.settings.value?.videoScale == 1 })
        // The main view is the one bound to the shared ExoPlayer. Tile views hold other players.
        assertTrue(tv.waitFor { tv.playerViews().first { it.player === tv.vm.player.exo }.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM })
        tv.press("BACK")
        // The panel must be gone straight after BACK, with no wait.
        assertFalse(tv.texts().toString(), tv.shows("Audio & subtitles"))
        // Back in the player: its banner shows the German track now playing.
        assertTrue(tv.texts().toString(), tv.waitFor { tv.shows("German") })
    }

    @Test
    fun backFromOptionsGivesThePlayerItsKeysAgain() {
        val tv = start()
        tv.press("MENU")
        assertTrue(tv.texts().toString(), tv.waitFor { tv.shows("Audio & subtitles") })
        tv.press("BACK")
        assertFalse(tv.texts().toString(), tv.shows("Audio & subtitles"))
        // A second MENU opening the panel again shows that key handling went back to the player
        // after BACK.
        tv.press("MENU")
        assertTrue(tv.texts().toString(), tv.waitFor { tv.shows("Audio & subtitles") })
    }

    @Test
    fun multiViewTilesSoundFollowsFocusPickerChangesAndFullScreen() {
        val tv = start()
        tv.press("MENU")
        assertTrue(tv.texts().toString(), tv.waitFor { tv.shows("Audio & subtitles") })
        tv.tap("Multi-view")
        assertTrue(tv.texts().toString(), tv.waitFor { tv.tilePlayers().size == 1 })
        // Passes when the main player is paused or idle, because only the combination of
        // playWhenReady and a non-idle state counts as playing.
        assertFalse("the main player is stopped", tv.vm.player.exo.playWhenReady && tv.vm.player.exo.playbackState != Player.STATE_IDLE)
        // Menu adds a channel through the picker: Two, the second in the list.
        tv.press("MENU")
        tv.press("DPAD_DOWN")
        // The picker's texts are captured before DPAD_CENTER, only for the failure message.
        val picker = tv.texts().toString()
        tv.press("DPAD_CENTER")
        assertTrue(picker + tv.texts(), tv.waitFor { tv.tilePlayers().size == 2 })
        assertTrue(tv.texts().toString(), tv.shows("Two"))
        // Volumes follow the view-walk order of the tiles: the new second tile holds focus, so it
        // alone is at 1.
        assertEquals(listOf(0f, 1f), tv.tilePlayers().map { it.volume })
        // Sound follows the focused tile.
        tv.press("DPAD_LEFT")
        assertEquals(listOf(1f, 0f), tv.tilePlayers().map { it.volume })
        // OK changes the focused tile's channel through the picker: Three.
        tv.press("DPAD_CENTER")
        tv.press("DPAD_DOWN")
        tv.press("DPAD_DOWN")
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.waitFor { tv.shows("Three") })
        // Long OK: full screen with that channel.
        tv.hold("DPAD_CENTER")
        tv.tap("Full screen")
        // Full screen removes every tile, leaving only the main view.
        assertTrue(tv.waitFor { tv.tilePlayers().isEmpty() })
        assertEquals("Three", tv.vm.current.value?.name)
        assertTrue(tv.waitFor { tv.vm.player.exo.playWhenReady && tv.vm.player.exo.playbackState != Player.STATE_IDLE })
    }

    @Test
    fun pipFromHomeAndMiniHidesOverlaysAndLeavingRestoresThem() {
        val tv = start(pip = true)
        assertTrue(tv.waitFor(20) { tv.vm.player.exo.isPlaying })
        // Home: Android tells the activity the user is leaving.
        ReflectionHelpers.callInstanceMethod<Any>(tv.activity, "performUserLeaving")
        assertTrue(tv.activity.isInPictureInPictureMode)
        // Android then tells the activity it is in the small window: the overlays go.
        tv.press("INFO")
        assertTrue(tv.texts().toString(), tv.shows("One"))
        tv.activity.onPictureInPictureModeChanged(true, tv.activity.resources.configuration)
        tv.idle(100)
        assertTrue(tv.vm.inPip.value)
        assertFalse(tv.texts().toString(), tv.shows("One"))
        // Back to full screen: the overlays come back.
        ReflectionHelpers.setField(shadowOf(tv.activity), "isInPictureInPictureMode", false)
        tv.activity.onPictureInPictureModeChanged(false, tv.activity.resources.configuration)
        tv.idle(100)
        assertTrue(tv.texts().toString(), tv.shows("One"))
        // The live controls' Mini button (three right of Pause) enters it too.
        tv.hold("DPAD_CENTER")
        // Holding OK opens the live controls. Three RIGHT presses from Pause land on Mini.
        repeat(3) { tv.press("DPAD_RIGHT") }
        tv.press("DPAD_CENTER")
        assertTrue(tv.activity.isInPictureInPictureMode)
    }

    @Test
    fun homeLeavesFullScreenOnlyWithTheSettingOn() {
        val tv = start(pip = false)
        assertTrue(tv.waitFor(20) { tv.vm.player.exo.isPlaying })
        ReflectionHelpers.callInstanceMethod<Any>(tv.activity, "performUserLeaving")
        assertFalse(tv.activity.isInPictureInPictureMode)
    }

    @Test
    fun captionChoiceOutlivesTheDefaultAndQualityCapFollowsTheSetting() {
        val tv = start()
        val player = tv.vm.player
        // The lambda reads the parameters afresh on each call, so it reflects every tune and
        // selection.
        val text = { player.exo.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) }
        // The default turns captions on for each new stream, until the viewer picks Off.
        player.captionsByDefault = { true }
        tv.vm.tune(channel(tv, "Two"))
        assertFalse(text())
        // subtitleTracks().first() is the Off entry here: the next assertion shows that selecting
        // it disables the text track type.
        player.select(C.TRACK_TYPE_TEXT, player.subtitleTracks().first())
        assertTrue(text())
        assertTrue(player.subtitleTracks().first().selected)
        tv.vm.tune(channel(tv, "Three"))
        // Tuning Three applies the default again, yet text stays disabled because the viewer's Off
        // choice wins.
        assertTrue("Off is kept over the default", text())
        // The maximum-quality setting caps the player; 0 lifts the cap.
        tv.vm.setMaxQuality(720)
        assertTrue(tv.waitFor { player.exo.trackSelectionParameters.maxVideoHeight == 720 })
        tv.vm.setMaxQuality(0)
        // A cap of 0 maps to Int.MAX_VALUE, the player's no-limit value.
        assertTrue(tv.waitFor { player.exo.trackSelectionParameters.maxVideoHeight == Int.MAX_VALUE })
    }
}
