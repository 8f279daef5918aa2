package io.github.ixdenor.channelbox.ui

import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.github.ixdenor.channelbox.App
import io.github.ixdenor.channelbox.TvScreen
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.data.RefreshState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * The view-model rules the screens rest on, through the TvViewModel that MainActivity builds, with a
 * playlist from a local provider: News One, News Two (News), Sport One, Sport Two (Sport), Cartoons (Kids),
 * numbered 1 to 5 in that order.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class ViewModelRulesTest {
    private val server = MockWebServer()
    private var screen: TvScreen? = null
    private val settings get() = (RuntimeEnvironment.getApplication() as App).container.settings

    private fun start(): TvViewModel {
        val list = listOf("News" to "News One", "News" to "News Two", "Sport" to "Sport One", "Sport" to "Sport Two", "Kids" to "Cartoons")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/list.m3u") MockResponse().setBody(
                "#EXTM3U\n" + list.joinToString("") { (group, name) ->
                    "#EXTINF:-1 group-title=\"$group\",$name\n${server.url("/" + name.replace(' ', '_') + ".ts")}\n"
                },
            ) else MockResponse().setResponseCode(404)
        }
        server.start()
        runBlocking {
            // the settings outlive a test in this JVM: one playlist, no PIN, and begin on News One
            settings.current().playlists.forEach { settings.removePlaylist(it.id) }
            settings.setPinHash(null)
            settings.savePlaylist(Playlist(id = "rules-test", m3uUrl = server.url("/list.m3u").toString()))
            settings.setLastChannel(server.url("/News_One.ts").toString())
        }
        val tv = TvScreen.launch().also { screen = it }
        // the program loads the playlist itself at its start
        assertTrue("playlist loaded", tv.waitFor(30) {
            tv.vm.allChannels.value.size == 5 && tv.vm.current.value != null && tv.vm.refreshState.value !is RefreshState.Running
        })
        return tv.vm
    }

    private fun TvViewModel.channel(name: String) = allChannels.value.single { it.name == name }
    private fun TvViewModel.names() = visibleChannels.value.map { it.name }
    private fun until(done: () -> Boolean) = assertTrue(screen!!.waitFor(10, done))


    @After
    fun tearDown() {
        screen?.close()
        server.shutdown()
    }

    @Test
    fun channelEditsShapeTheVisibleList() {
        val vm = start()
        assertEquals(listOf("News One", "News Two", "Sport One", "Sport Two", "Cartoons"), vm.names())
        assertEquals(listOf(1, 2, 3, 4, 5), vm.visibleChannels.value.map { it.number })

        vm.renameChannel(vm.channel("Sport One"), "  Match Day ")
        until { "Match Day" in vm.names() }
        // a number moves the channel to its place in the list
        vm.setChannelNumber(vm.channel("Cartoons"), 0)
        until { vm.names().first() == "Cartoons" }
        assertEquals(0, vm.channel("Cartoons").number)
        vm.setChannelHidden(vm.channel("News Two"), true)
        until { "News Two" !in vm.names() }
        assertEquals(listOf("Cartoons", "News One", "Match Day", "Sport Two"), vm.names())
        assertEquals(listOf("News Two"), vm.hiddenItems.value.map { it.label })
        assertEquals(4, vm.filterCounts.value[ChannelFilter.All])

        // a blank name gives the playlist's name back; "show again" returns the channel
        vm.renameChannel(vm.channel("Match Day"), " ")
        vm.showAgain(vm.hiddenItems.value.single())
        until { vm.names() == listOf("Cartoons", "News One", "News Two", "Sport One", "Sport Two") }
        vm.resetEdits()
        until { vm.names() == listOf("News One", "News Two", "Sport One", "Sport Two", "Cartoons") }
    }

    @Test
    fun groupEditsShapeTheMenuAndTheList() {
        val vm = start()
        fun groups() = vm.menuSections.value.flatMap { it.filters }.filterIsInstance<ChannelFilter.Group>().map { it.name }
        assertEquals(listOf("News", "Sport", "Kids"), groups())

        // a renamed group keeps its channels and its edits
        vm.renameGroup("News", "Headlines")
        until { groups() == listOf("Headlines", "Sport", "Kids") }
        vm.setFilter(ChannelFilter.Group("Headlines"))
        until { vm.names() == listOf("News One", "News Two") }
        vm.moveGroup("Kids", -1)
        until { groups() == listOf("Headlines", "Kids", "Sport") }
        vm.moveGroup("Headlines", -1) // past the top: nothing moves
        vm.moveGroup("Headlines", 1)
        until { groups() == listOf("Kids", "Headlines", "Sport") }

        vm.setFilter(ChannelFilter.All)
        vm.setGroupHidden("Sport", true)
        until { groups() == listOf("Kids", "Headlines") }
        until { vm.names() == listOf("News One", "News Two", "Cartoons") }
        assertEquals(listOf("Sport"), vm.hiddenItems.value.map { it.label })
        vm.showAgain(vm.hiddenItems.value.single())
        until { groups() == listOf("Kids", "Headlines", "Sport") }
    }

    @Test
    fun zappingAndNumberEntryFollowTheVisibleList() {
        val vm = start()
        assertEquals("News One", vm.current.value?.name)
        vm.zap(1)
        assertEquals("News Two", vm.current.value?.name)
        vm.zap(-2) // wraps round
        assertEquals("Cartoons", vm.current.value?.name)
        vm.previousChannel()
        assertEquals("News Two", vm.current.value?.name)

        // hidden channels leave the zap order; within a group the zap stays in it
        vm.setChannelHidden(vm.channel("Sport One"), true)
        until { "Sport One" !in vm.names() }
        vm.zap(1)
        assertEquals("Sport Two", vm.current.value?.name)
        vm.setFilter(ChannelFilter.Group("Sport"))
        until { vm.names() == listOf("Sport Two") }
        vm.zap(1)
        assertEquals("Sport Two", vm.current.value?.name)
        vm.setFilter(ChannelFilter.Group("News"))
        until { vm.names() == listOf("News One", "News Two") }
        vm.tune(vm.channel("News One"))
        vm.zap(-1)
        assertEquals("News Two", vm.current.value?.name)

        // number entry finds a channel by its number, the overridden one too
        assertTrue(vm.tuneNumber(5))
        assertEquals("Cartoons", vm.current.value?.name)
        vm.setChannelNumber(vm.channel("Sport Two"), 42)
        until { vm.channel("Sport Two").number == 42 }
        assertTrue(vm.tuneNumber(42))
        assertEquals("Sport Two", vm.current.value?.name)
        assertFalse(vm.tuneNumber(3)) // Sport One is hidden
        assertFalse(vm.tuneNumber(4)) // Sport Two has moved
        assertEquals("Sport Two", vm.current.value?.name)
    }

    @Test
    fun theLockAsksForThePinUntilItIsGiven() {
        val vm = start()
        // without a PIN nothing can be locked
        vm.setChannelLocked(vm.channel("News Two"), true)
        assertTrue(screen!!.waitFor(2) { vm.toast.value?.text?.startsWith("Set a PIN first") == true })
        assertTrue(vm.lockedChannelIds.value.isEmpty())

        // set: no PIN asked before, the new one is stored as its hash only
        vm.changePin()
        assertTrue(vm.pinRequest.value!!.setup)
        assertTrue(vm.submitPin("2468"))
        until { vm.hasPin }
        val hash = runBlocking { settings.current().pinHash }!!
        assertTrue(hash, hash.matches(Regex("[0-9a-f]{64}")))

        vm.setChannelLocked(vm.channel("News Two"), true)
        vm.setGroupLocked("Kids", true)
        until { vm.lockedChannelIds.value == setOf(vm.channel("News Two").id, vm.channel("Cartoons").id) }
        vm.lockNow()
        assertFalse(vm.unlocked)

        // zapping passes locked channels by; tuning one asks for the PIN and a wrong one keeps it
        vm.zap(1)
        assertEquals("Sport One", vm.current.value?.name)
        vm.tune(vm.channel("Cartoons"))
        assertEquals("Enter your PIN to watch Cartoons", vm.pinRequest.value?.title)
        assertFalse(vm.submitPin("1111"))
        assertNotNull(vm.pinRequest.value)
        assertEquals("Sport One", vm.current.value?.name)
        assertTrue(vm.submitPin("2468"))
        assertNull(vm.pinRequest.value)
        assertEquals("Cartoons", vm.current.value?.name)
        // then it stays open for the unlock time
        vm.tune(vm.channel("News Two"))
        assertEquals("News Two", vm.current.value?.name)
        assertNull(vm.pinRequest.value)

        // remove asks for the PIN once locked again, then nothing is locked
        vm.lockNow()
        vm.removePin()
        assertTrue(vm.submitPin("2468"))
        until { !vm.hasPin }
        assertNull(runBlocking { settings.current().pinHash })
        vm.tune(vm.channel("Cartoons"))
        assertEquals("Cartoons", vm.current.value?.name)
    }

    @Test
    fun favouritesFilterTheList() {
        val vm = start()
        vm.toggleFavorite(vm.channel("Cartoons"))
        vm.toggleFavorite(vm.channel("News Two"))
        until { vm.favorites.value.size == 2 }
        vm.setFilter(ChannelFilter.Favorites)
        until { vm.names() == listOf("News Two", "Cartoons") }
        assertEquals(2, vm.filterCounts.value[ChannelFilter.Favorites])
        vm.toggleFavorite(vm.channel("News Two"))
        until { vm.names() == listOf("Cartoons") }
        // the filters cycle All → Favourites → the groups
        vm.setFilter(ChannelFilter.All)
        vm.cycleFilter(1)
        assertEquals(ChannelFilter.Favorites, vm.filter.value)
        vm.cycleFilter(1)
        assertEquals(ChannelFilter.Group("News"), vm.filter.value)
    }
}
