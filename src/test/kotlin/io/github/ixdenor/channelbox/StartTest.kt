/*
 * Drives the TV app's first-run setup under Robolectric on a landscape television configuration,
 * working through TvScreen, which launches the activity, reads the texts on screen, sends remote
 * keys and types text. setUp clears every saved playlist and the last channel so that each test
 * meets the setup screen, and tearDown closes whatever screen a test stored in the shared field.
 * The two loading tests point setup at local servers, a Provider and a StubProvider, and check the
 * loaded channels through the view model. Each stops its server in finally.
 */
package io.github.ixdenor.channelbox

import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartTest {
    /**
     * Set by each test right after launch so that tearDown can close the screen even when an
     * assertion fails partway through.
     */
    private var screen: TvScreen? = null

    /** Each test starts as a first run: no source saved, nothing watched yet. */
    @Before
    fun setUp() {
        val settings = (RuntimeEnvironment.getApplication() as App).container.settings
        runBlocking {
            settings.current().playlists.forEach { settings.removePlaylist(it.id) }
            settings.setLastChannel("")
        }
    }

    @After
    fun tearDown() {
        screen?.close()
    }

    @Test
    fun firstRunShowsTheSetupScreen() {
        val tv = TvScreen.launch().also { screen = it }
        // Waiting for any text at all keeps the assertion from running before the first frame is
        // composed; the setup title is then checked once.
        tv.waitFor { tv.texts().isNotEmpty() }
        println("TEXTS " + tv.texts())
        tv.snapshot("first-run")
        assertTrue(tv.texts().toString(), "Set up your TV service" in tv.texts())
    }

    @Test
    fun savingAPlaylistAndGuideInSetupLoadsTheChannelsAndPlaysTheFirst() {
        val provider = Provider()
        try {
            val tv = TvScreen.launch().also { screen = it }
            assertTrue(tv.texts().toString(), tv.waitFor { "Set up your TV service" in tv.texts() })
            // From the playlist-type button: the name, the playlist URL, the guide URL, then the save button.
            tv.remote("DPAD_DOWN")
            tv.remote("DPAD_DOWN")
            tv.type(provider.m3u)
            tv.remote("DPAD_DOWN")
            tv.type(provider.guide)
            tv.remote("DPAD_DOWN")
            tv.snapshot("setup-filled")
            tv.remote("DPAD_CENTER")
            // Allows up to 30 seconds, since the current channel is set only after the playlist
            // has been fetched and parsed.
            assertTrue(tv.texts().toString(), tv.waitFor(30) { tv.vm.current.value != null })
            assertEquals(listOf("One", "Two", "Three"), tv.vm.allChannels.value.map { it.name })
            assertEquals("One", tv.vm.current.value?.name)
            val exo = tv.vm.player.exo
            assertTrue("plays One", tv.waitFor(20) {
                // The media item's URI must match the provider's stream URL for "One". Both READY
                // and ENDED are accepted, so the check passes whether or not the stream has
                // already run out.
                exo.currentMediaItem?.localConfiguration?.uri?.toString() == provider.stream("One") &&
                    exo.playbackState in setOf(Player.STATE_READY, Player.STATE_ENDED)
            })
            // Guide entries are keyed by channel id, and "one.tv" needs a programme titled "one
            // news", which can only come from the guide URL typed into setup.
            assertTrue("guide loaded", tv.waitFor(30) { tv.vm.upcoming.value["one.tv"].orEmpty().any { it.title == "one news" } })
            assertTrue(tv.texts().toString(), tv.waitFor { "Set up your TV service" !in tv.texts() })
            tv.snapshot("setup-done")
        } finally {
            // Runs in finally so that the mock server shuts down even when an assertion fails.
            provider.server.shutdown()
        }
    }

    @Test
    fun anXtreamLoginTypedWithTheRemoteLoadsItsChannels() {
        // The Xtream server URL typed below is built from boundPort rather than from the requested
        // port 0.
        val provider = StubProvider(port = 0, host = "127.0.0.1").start()
        try {
            val tv = TvScreen.launch().also { screen = it }
            assertTrue(tv.texts().toString(), tv.waitFor { "Set up your TV service" in tv.texts() })
            // Right and OK pick Xtream; the focus stays there, and Down goes on past the name to its fields.
            tv.remote("DPAD_RIGHT")
            tv.remote("DPAD_CENTER")
            assertTrue(tv.texts().toString(), tv.waitFor { "Username" in tv.texts() })
            // Each entry is one Down followed by typing, and an empty entry only moves the focus.
            // The five steps skip the name, fill the server URL, the username and the password,
            // then pass the last field; the extra Down after the loop reaches the save button.
            for (text in listOf("", "http://127.0.0.1:${provider.boundPort}", "demo", "demo", "")) {
                tv.remote("DPAD_DOWN")
                if (text.isNotEmpty()) tv.type(text)
            }
            tv.remote("DPAD_DOWN")
            tv.remote("DPAD_CENTER")
            assertTrue(tv.texts().toString(), tv.waitFor(30) { tv.vm.allChannels.value.size == 3 })
            assertEquals(listOf("Stub News", "Stub Weather", "Stub Sport"), tv.vm.allChannels.value.map { it.name })
        } finally {
            provider.stop()
        }
    }
}
