package io.github.ixdenor.channelbox

import io.github.ixdenor.channelbox.data.BackAction
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.data.RefreshState
import io.github.ixdenor.channelbox.ui.ChannelFilter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The groups menu, channel and group edits and the parental PIN, driven from the running program
 * with the remote's keys.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class GroupsAndPinTest {
    private val c get() = (RuntimeEnvironment.getApplication() as App).container
    private val server = MockWebServer().apply { start() }
    private lateinit var tv: TvScreen

    @After
    fun tearDown() {
        if (::tv.isInitialized) tv.close()
        server.shutdown()
    }

    private fun m3u(vararg channels: Pair<String, String>) = "#EXTM3U\n" + channels.joinToString("") { (group, name) ->
        "#EXTINF:-1 group-title=\"$group\",$name\n${server.url("/live/" + name.replace(' ', '_'))}\n"
    }

    private val home = m3u("News" to "News One", "News" to "News Two", "Sport" to "Sport One", "Sport" to "Sport Two", "Kids" to "Cartoons")

    /** Loads the playlists (name -> M3U) through the program's own code, then starts it. */
    private fun start(vararg lists: Pair<String, String>) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = lists.firstOrNull { "/${it.first}.m3u" == request.path }
                ?.let { MockResponse().setBody(it.second) } ?: MockResponse().setResponseCode(404)
        }
        runBlocking {
            // Settings outlive a test in this JVM: start from no playlists, no PIN and the default keys.
            c.settings.current().playlists.forEach { c.settings.removePlaylist(it.id) }
            c.settings.setPinHash(null)
            c.settings.setBackAction(BackAction.ASK_EXIT)
            c.settings.setInvertChannelKeys(false)
            for ((name, _) in lists) {
                c.settings.savePlaylist(Playlist(id = "i8-$name", name = name, m3uUrl = server.url("/$name.m3u").toString()))
            }
            assertTrue(c.repository.refresh {})
        }
        tv = TvScreen.launch()
        assertTrue(tv.waitFor { tv.vm.current.value != null })
    }

    /** Presses [keys] one after another, each given time to settle (dialogs take focus after a real delay). */
    private fun keys(vararg keys: String) = (keys.toList().ifEmpty { listOf(null) }).forEach {
        it?.let(tv::press)
        Thread.sleep(100)
        tv.idle(300)
        layout()
    }

    /** Lays the screen out as a drawn frame would (Robolectric draws no frames by itself). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layout() {
        fun views(v: android.view.View) {
            if (v is ViewRootForTest) v.measureAndLayoutForTest()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        views(tv.activity.window.decorView)
        tv.idle()
    }

    private fun shows(text: String) = tv.waitFor(5) { text in tv.texts() }
    private fun gone(text: String) = tv.waitFor(5) { text !in tv.texts() }
    private fun texts() = tv.texts().toString()

    /** Types [text] into the open text dialog and saves it. */
    private fun typeAndSave(text: String) {
        tv.type(text)
        keys("TAB", "DPAD_CENTER")
    }

    private fun pin(digits: String) = keys(*digits.map { it.toString() }.toTypedArray())

    /**
     * From the groups menu with its rail's Settings selected: opens Settings → Parental & hidden and
     * goes [row] rows down its list.
     */
    private fun parentalRow(row: Int) {
        keys("DPAD_CENTER")
        repeat(5) { keys("DPAD_DOWN") }
        keys("DPAD_RIGHT")
        repeat(row) { keys("DPAD_DOWN") }
    }

    @Test
    fun groupsMenuHasASectionPerPlaylistAndAGroupFiltersTheChannelList() {
        start("Home" to home, "Extra" to m3u("Films" to "Film One", "News" to "World News"))
        keys("BACK")
        assertTrue(texts(), shows("All playlists"))
        for (t in listOf("Favourites", "All channels", "Home", "Extra", "Search", "Live TV", "Recordings", "Settings")) {
            assertTrue(t + texts(), t in tv.texts())
        }
        assertFalse(texts(), "Sport" in tv.texts())
        // The playlist's header opens its groups with their counts, and closes them again.
        keys("DPAD_DOWN", "DPAD_CENTER")
        assertTrue(texts(), shows("Sport"))
        val rows = tv.texts()
        assertEquals(rows.toString(), "2", rows[rows.indexOf("Sport") + 1])
        keys("DPAD_CENTER")
        assertTrue(texts(), gone("Sport"))
        keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(texts(), shows("Home · Sport"))
        assertTrue(texts(), "Sport One" in tv.texts() && "Sport Two" in tv.texts())
        assertFalse(texts(), "News One" in tv.texts() || "World News" in tv.texts())
        tv.snapshot("i8-group-list")
        // The rail: Left leaves the groups for it, and its Settings opens the settings.
        keys("BACK", "BACK", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(texts(), shows("Parental & hidden"))
    }

    @Test
    fun backOnTheGroupsMenuFollowsTheSetting() {
        start("Home" to home)
        keys("BACK", "BACK")
        assertTrue(texts(), shows("Exit Channelbox?"))
        keys("DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(texts(), gone("Exit Channelbox?"))
        assertFalse(tv.activity.isFinishing)

        runBlocking { c.settings.setBackAction(BackAction.OPEN_GUIDE) }
        tv.waitFor { tv.vm.settings.value?.backAction == BackAction.OPEN_GUIDE }
        keys("BACK")
        // The guide lists the channels with their programmes.
        assertTrue(texts(), shows("No programme information"))
        assertFalse(texts(), "Exit Channelbox?" in tv.texts() || "All playlists" in tv.texts())
        assertFalse(tv.activity.isFinishing)

        runBlocking { c.settings.setBackAction(BackAction.EXIT) }
        tv.waitFor { tv.vm.settings.value?.backAction == BackAction.EXIT }
        keys("BACK", "BACK", "BACK")
        assertTrue(tv.activity.isFinishing)
    }

    @Test
    fun channelOptionsRenameAndNumberAChannel() {
        start("Home" to home)
        keys("DPAD_CENTER", "MENU")
        assertTrue(texts(), shows("Channel options"))
        keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(texts(), shows("Set number"))
        tv.snapshot("i8-channel-options")
        keys("DPAD_CENTER")
        assertTrue(texts(), shows("Rename News One"))
        typeAndSave(" Plus")
        assertTrue(texts(), shows("News One Plus"))
        // Set number (the list is still open): the typed number follows the playlist's 1.
        keys("MENU", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(texts(), shows("Number of News One Plus"))
        typeAndSave("0")
        assertTrue(texts(), tv.waitFor { tv.vm.visibleChannels.value.firstOrNull { it.name == "News One Plus" }?.number == 10 })
    }

    @Test
    fun groupOptionsRenameMoveHideAndLock() {
        start("Home" to home)
        fun groupRows() = tv.texts().filter { it in listOf("News", "Sport", "Kids", "Headlines") }
        keys("BACK")
        assertTrue(texts(), shows("Kids"))
        assertEquals(listOf("News", "Sport", "Kids"), groupRows())
        // Rows: All channels, Favourites, News, Sport, Kids. MENU on Sport, then Move up.
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "MENU")
        assertTrue(texts(), shows("Move up"))
        tv.snapshot("i8-group-options")
        keys("DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(texts(), tv.waitFor { groupRows() == listOf("Sport", "News", "Kids") })
        // A held OK opens the options too; Rename News.
        tv.hold("DPAD_CENTER")
        keys()
        assertTrue(texts(), shows("Move up"))
        // over to Move up and back: the focus is on the dialog's buttons, then Rename
        keys("DPAD_RIGHT", "DPAD_LEFT", "DPAD_CENTER")
        assertTrue(texts(), shows("Rename News"))
        typeAndSave("!")
        assertTrue(texts(), shows("News!"))
        assertEquals(listOf("Sport", "Kids"), groupRows())

        keys("MENU", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(texts(), gone("News!"))
        assertTrue(texts(), tv.waitFor { tv.vm.filterCounts.value[ChannelFilter.All] == 3 })
    }

    @Test
    fun parentalPageListsHiddenAndLockedItemsAndUndoesThem() {
        start("Home" to home)
        val vm = tv.vm
        val all = vm.allChannels.value
        vm.setChannelHidden(all.single { it.name == "Cartoons" }, true)
        vm.setGroupHidden("Sport", true)
        vm.renameChannel(all.single { it.name == "News Two" }, "Second")
        vm.changePin()
        vm.submitPin("1234")
        assertTrue(tv.waitFor { vm.hasPin })
        vm.setChannelLocked(all.single { it.name == "News One" }, true)
        assertTrue(tv.waitFor { vm.visibleChannels.value.map { it.name } == listOf("News One", "Second") })

        keys("BACK", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN")
        parentalRow(0)
        assertTrue(texts(), shows("Locked – OK to unlock"))
        val rows = tv.texts()
        assertEquals(rows.toString(), "News One", rows[rows.indexOf("Locked – OK to unlock") - 1])
        assertEquals(rows.toString(), listOf("Sport", "Cartoons"), rows.filterIndexed { i, _ -> rows.getOrNull(i + 1) == "Hidden – OK to show again" })
        tv.snapshot("i8-parental")

        // Rows: Change, Remove, Settings need the PIN, Lock now, News One (locked), Sport, Cartoons, Undo.
        keys("BACK")
        parentalRow(6)
        keys("DPAD_CENTER")
        assertTrue(texts(), gone("Cartoons"))
        assertTrue(tv.waitFor { vm.visibleChannels.value.any { it.name == "Cartoons" } })
        keys("BACK")
        parentalRow(4)
        keys("DPAD_CENTER")
        assertTrue(texts(), gone("Locked – OK to unlock"))
        assertTrue(tv.waitFor { vm.lockedChannelIds.value.isEmpty() })

        keys("BACK")
        parentalRow(5)
        keys("DPAD_CENTER")
        assertTrue(texts(), shows("Channel and group changes undone"))
        assertTrue(texts(), gone("Hidden – OK to show again"))
        assertTrue(tv.waitFor { vm.visibleChannels.value.map { it.name } == listOf("News One", "News Two", "Sport One", "Sport Two", "Cartoons") })
    }

    @Test
    fun pinIsSetTwiceChangedGuardsSettingsAndIsRemoved() {
        start("Home" to home)
        fun hash() = runBlocking { c.settings.current().pinHash }
        keys("BACK", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN")
        parentalRow(0)
        keys("DPAD_CENTER")
        assertTrue(texts(), shows("Choose a 4-digit PIN"))
        pin("1234")
        assertTrue(texts(), shows("Enter the same PIN again"))
        pin("1234")
        assertTrue(texts(), shows("PIN saved"))
        val first = hash()
        // Only a hash of the PIN is kept.
        assertTrue("$first", first!!.matches(Regex("[0-9a-f]{64}")))
        assertFalse(first.contains("1234"))

        keys("BACK")
        parentalRow(3)
        assertTrue(texts(), shows("Lock now"))
        keys("DPAD_CENTER")
        assertTrue(texts(), shows("Locked"))
        // Change: the current PIN first (a wrong one is refused), then the new one twice.
        keys("DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_CENTER")
        assertTrue(texts(), shows("Enter your current PIN"))
        pin("9999")
        assertTrue(texts(), shows("Wrong PIN"))
        pin("1234")
        assertTrue(texts(), shows("Choose a 4-digit PIN"))
        pin("5678")
        pin("5678")
        assertTrue(texts(), shows("PIN saved"))
        assertNotEquals(first, hash())

        // Settings need the PIN: from the rail, Settings asks for it once locked.
        keys("BACK")
        parentalRow(2)
        keys("DPAD_CENTER")
        assertTrue(tv.waitFor { runBlocking { c.settings.current().pinForSettings } })
        keys("DPAD_DOWN", "DPAD_CENTER", "BACK")
        assertTrue(texts(), shows("Live TV"))
        tv.waitFor(1) { false } // the groups menu takes the keys back
        keys("DPAD_CENTER")
        assertTrue(texts(), shows("Enter your PIN to open Settings"))
        pin("5678")
        assertTrue(texts(), shows("Parental & hidden"))

        // Remove (unlocked now, so no PIN is asked again).
        repeat(5) { keys("DPAD_DOWN") }
        keys("DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(texts(), shows("PIN removed – nothing is locked any more"))
        assertNull(hash())
        assertFalse(runBlocking { c.settings.current().pinForSettings })
        assertTrue(texts(), shows("Set a PIN"))
    }

    @Test
    fun aRenameSurvivesAPlaylistReload() {
        start("Home" to home)
        val vm = tv.vm
        vm.renameChannel(vm.allChannels.value.single { it.name == "Sport One" }, "Match Day")
        vm.renameGroup("Kids", "Children")
        assertTrue(tv.waitFor { vm.allChannels.value.any { it.name == "Match Day" && it.groupTitle == "Sport" } })
        val served = server.requestCount
        vm.refreshNow()
        assertTrue(tv.waitFor(30) { server.requestCount > served && vm.refreshState.value is RefreshState.Done })
        assertEquals(listOf("News One", "News Two", "Match Day", "Sport Two", "Cartoons"), vm.allChannels.value.map { it.name })
        assertEquals("Children", vm.allChannels.value.last().groupTitle)
    }

    @Test
    fun aLockedChannelAsksForThePinBeforeItPlays() {
        start("Home" to home)
        val vm = tv.vm
        vm.changePin()
        vm.submitPin("2468")
        tv.waitFor { vm.hasPin }
        // Lock News Two from its options, then lock the app.
        keys("DPAD_CENTER", "DPAD_DOWN", "MENU", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(texts(), shows("News Two locked"))
        vm.lockNow()
        keys("DPAD_CENTER")
        assertTrue(texts(), shows("Enter your PIN to watch News Two"))
        pin("1357")
        assertTrue(texts(), shows("Wrong PIN"))
        assertEquals("News One", vm.current.value?.name)
        pin("2468")
        assertTrue(texts(), tv.waitFor { vm.current.value?.name == "News Two" })
        assertTrue(texts(), gone("Enter your PIN to watch News Two"))
        // Unlocked for the unlock time: back and forth without the PIN.
        keys("DPAD_UP", "DPAD_DOWN")
        assertEquals("News Two", vm.current.value?.name)
        assertFalse(texts(), "Enter your PIN to watch News Two" in tv.texts())
    }
}
