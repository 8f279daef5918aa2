/*
 * Drives the remote-control key handler directly with Android key events against a real
 * TvViewModel loaded from a local provider, then checks the Compose states the handler writes.
 * setUp rebuilds the stored settings before the activity and view model exist, so the model starts
 * on One. Each test sends events through send or press, which run the main looper after every
 * event so the view model's posted work has landed before the asserts. The handler is built lazily
 * on first use; handler() can also build a fresh one, as the invert test does after changing
 * settings.
 */
package io.github.ixdenor.channelbox.ui

import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import io.github.ixdenor.channelbox.App
import io.github.ixdenor.channelbox.Provider
import io.github.ixdenor.channelbox.runMainLooper
import io.github.ixdenor.channelbox.waitOnMainLooper
import io.github.ixdenor.channelbox.data.AppSettings
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.Playlist
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * The rules TvApp's key handler holds for the remote, with the provider's three channels (One, Two,
 * Three; numbers 101-103): OK on release or once when held, Back on release, dialogs keep their keys,
 * a held up/down zaps at a calmer pace, the invert setting, the typed number, the channel list's moves.
 */
@RunWith(RobolectricTestRunner::class)
class KeyRulesTest {
    private lateinit var provider: Provider
    private lateinit var activity: ComponentActivity
    private lateinit var vm: TvViewModel
    private lateinit var channels: List<ChannelEntity>

    /**
     * The OK tracker and the states below are handed to the handler, which writes them; the tests
     * read them to see what a key did.
     */
    private val ok = OkKeyTracker()
    private val mode = mutableStateOf(Mode.PLAYER)
    private val listIndex = mutableIntStateOf(0)
    private val digits = mutableStateOf("")
    private val popup = mutableStateOf<Popup?>(null)
    private val textInput = mutableStateOf<TextInput?>(null)
    private val groupsIndex = mutableIntStateOf(0)
    private val visible = mutableStateOf<List<ChannelEntity>>(emptyList())
    /**
     * A var so a test can swap in changed settings and then build a new handler; the lazy keys
     * handler keeps the value it was built with.
     */
    private var settings = AppSettings()

    @Before
    fun setUp() {
        // Clears the cached AndroidViewModelFactory instance so a factory left by an earlier test
        // in this JVM is not reused for this activity.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        provider = Provider()
        val store = (RuntimeEnvironment.getApplication() as App).container.settings
        runBlocking {
            // The settings store outlives a test in this JVM, so every playlist is removed before
            // this test's single playlist and last channel are saved.
            store.current().playlists.forEach { store.removePlaylist(it.id) }
            store.savePlaylist(Playlist(id = "rules", m3uUrl = provider.m3u))
            store.setLastChannel(provider.stream("One"))
        }
        // Built only after the settings are written, so the view model made from it starts with
        // this playlist and tunes One.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[TvViewModel::class.java]
        // Later indexes rest on the loaded order: channels[1] is Two, the row the list moves to
        // with one down.
        assertTrue("channels loaded", waitOnMainLooper(30) { vm.allChannels.value.size == 3 && vm.current.value?.name == "One" })
        channels = vm.allChannels.value
        // visible is passed to the handler twice; here it holds the whole list.
        visible.value = channels
    }

    @After
    fun tearDown() {
        // Clearing the store ends the view model before the provider's server shuts down; the
        // looper run lets its last posted work finish first.
        activity.viewModelStore.clear()
        runMainLooper(500)
        provider.server.shutdown()
    }

    /** TvApp's handler as TvApp builds it, with the states this test looks at. */
    private fun handler() = TvAppKeyHandler(
        ok, true, mutableLongStateOf(0), MultiViewState(), kotlin.jvm.internal.Ref.IntRef(), mode, GuideState(),
        emptyList(), mutableStateOf(Mode.PLAYER), mutableIntStateOf(0), visible, listIndex, vm,
        mutableStateOf(emptyMap()), mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()),
        mutableIntStateOf(0), mutableStateOf(null), mutableStateOf(false), popup, mutableIntStateOf(0),
        groupsIndex, textInput, mutableStateOf(LiveSlot.PAUSE), mutableStateOf(false), activity,
        vm.current.let { c -> object : androidx.compose.runtime.State<ChannelEntity?> { override val value get() = c.value } },
        mutableIntStateOf(0), mutableIntStateOf(0), digits, visible, mutableStateOf(false),
        mutableStateOf(""), mutableStateOf(null), mutableStateOf(Mode.PLAYER), mutableIntStateOf(0),
        103, 104, 105, 106, 100, VodBrowser(), settings, MainScope(), mutableStateOf(null), mutableLongStateOf(0),
        mutableLongStateOf(0), mutableIntStateOf(0), mutableStateOf(true), null, false,
        mutableStateOf(null), vm.filter.let { f -> object : androidx.compose.runtime.State<ChannelFilter> { override val value get() = f.value } },
        mutableIntStateOf(0), mutableLongStateOf(0),
    )

    /**
     * Built once on first use, with the settings value of that moment.
     */
    private val keys by lazy { handler() }

    /** Sends one key event; returns whether the handler used it. */
    private fun send(code: Int, action: Int, repeat: Int = 0, downTime: Long = SystemClock.uptimeMillis(), flags: Int = 0): Boolean {
        // Wraps the platform event in Compose's KeyEvent, which the handler takes; repeat count
        // and flags let a test fake a held key.
        val used = keys(androidx.compose.ui.input.key.KeyEvent(KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, repeat, 0, 0, 0, flags)))
        // Runs the looper so any tune or filter change the handler posted has happened before the
        // caller asserts.
        runMainLooper()
        return used
    }

    private fun press(code: Int) {
        // Down and up share one down time so they read as a single press.
        val t = SystemClock.uptimeMillis()
        send(code, KeyEvent.ACTION_DOWN, downTime = t)
        send(code, KeyEvent.ACTION_UP, downTime = t)
    }

    private fun channel() = vm.current.value?.name

    @Test
    fun okActsOnReleaseOrOnceWhenHeldAndItsReleaseIsSwallowed() {
        val t = SystemClock.uptimeMillis()
        // OK acts on release: the down is used but leaves the mode as it was, and only the up
        // opens the channel list.
        assertTrue(send(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, downTime = t))
        assertEquals("nothing happens on the press", Mode.PLAYER, mode.value)
        send(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP, downTime = t)
        assertEquals(Mode.CHANNEL_LIST, mode.value)

        // Held on Two in the list: one favourite on the long press, none on the repeats, no tune on release.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // One down starts the hold; after runMainLooper(600), repeats flagged FLAG_LONG_PRESS make
        // it long, and only one of them may toggle the favourite.
        val down = SystemClock.uptimeMillis()
        send(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, downTime = down)
        runMainLooper(600)
        for (r in 1..4) send(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, r, down, KeyEvent.FLAG_LONG_PRESS)
        assertTrue(send(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP, downTime = down))
        // Waits for the favourite to appear, then runs the looper again so a second toggle, had
        // one been queued, would have removed it.
        assertTrue(waitOnMainLooper(20) { channels[1].id in vm.favorites.value })
        runMainLooper(300)
        assertTrue("toggled once", channels[1].id in vm.favorites.value)
        assertEquals(Mode.CHANNEL_LIST, mode.value)
        // The release after a long press tunes nothing, so One still plays.
        assertEquals("One", channel())

        // The release of an OK pressed elsewhere (a dialog that just closed) does nothing.
        assertTrue(send(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP))
        assertEquals(Mode.CHANNEL_LIST, mode.value)
        // Numpad Enter counts as OK too; the row at listIndex 1 is Two, and tuning it returns to
        // the player.
        press(KeyEvent.KEYCODE_NUMPAD_ENTER)
        assertEquals("a short OK tunes the row", "Two", channel())
        assertEquals(Mode.PLAYER, mode.value)
    }

    @Test
    fun backActsOnReleaseAndClearsATypedNumberFirst() {
        press(KeyEvent.KEYCODE_5)
        assertEquals("5", digits.value)
        // Back's down is used but keeps the digits; its up clears them and stays in the player, so
        // only a second Back reaches GROUPS.
        assertTrue(send(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN))
        assertEquals("5", digits.value)
        send(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertEquals("", digits.value)
        assertEquals(Mode.PLAYER, mode.value)
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(Mode.GROUPS, mode.value)
    }

    @Test
    fun anOpenDialogOrTextFieldKeepsItsKeys() {
        // While popup or textInput is set, the handler returns false for these keys so the dialog
        // or field gets them, and tunes nothing.
        popup.value = Popup("Dialog", null, emptyList())
        assertFalse(send(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN))
        assertFalse(send(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP))
        popup.value = null
        textInput.value = TextInput("Name", "", "", false) {}
        assertFalse(send(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN))
        assertFalse(send(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP))
        assertEquals("One", channel())
        assertEquals(Mode.PLAYER, mode.value)
    }

    @Test
    fun aHeldUpZapsEveryFourthRepeatAndTheInvertSettingSwapsUpAndDown() {
        // All repeats share one down time. Repeat 0 zaps at once, then every fourth repeat zaps
        // again: 0 goes to Two, 4 to Three, 8 wraps to One, giving the list asserted below.
        val down = SystemClock.uptimeMillis()
        val seen = ArrayList<String?>()
        for (r in 0..8) {
            send(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, r, down)
            seen += channel()
        }
        send(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP, downTime = down)
        assertEquals(listOf("Two", "Two", "Two", "Two", "Three", "Three", "Three", "Three", "One"), seen)
        // A separate channel-up press zaps once, from One to Two.
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("Two", channel())

        // keys keeps the old settings, so a new handler is built after the copy; its single up
        // goes from Two back down to One.
        settings = settings.copy(invertChannelKeys = true)
        val inverted = handler()
        val t = SystemClock.uptimeMillis()
        inverted(androidx.compose.ui.input.key.KeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0)))
        runMainLooper()
        assertEquals("inverted, up goes down the list", "One", channel())
    }

    @Test
    fun digitsKeepTheLastFourAndOkTunesThem() {
        // Five digits typed and only the last four kept, so 9 drops and 0103 is left, number 103,
        // which is Three.
        for (code in listOf(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3)) press(code)
        assertEquals("0103", digits.value)
        // OK with digits pending tunes them and clears the entry instead of opening the list.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("", digits.value)
        assertEquals("Three", channel())
        assertEquals("OK with a number doesn't open the list", Mode.PLAYER, mode.value)
        // A number no channel has leaves the channel as it was and reports it through the view
        // model's toast.
        press(KeyEvent.KEYCODE_7)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Three", channel())
        assertEquals("No channel 7", vm.toast.value?.text)
    }

    @Test
    fun theChannelListWrapsOnUpAndDownAndStopsAtItsEndsOnPageKeys() {
        // Set directly so no OK press is needed to open the list.
        mode.value = Mode.CHANNEL_LIST
        // Up and down wrap over the three rows: up from 0 lands on 2, down from 2 back on 0.
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("up from the top wraps to the last", 2, listIndex.intValue)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, listIndex.intValue)
        // With three rows the page keys reach the ends: page down from 0 lands on 2, page up from
        // 2 on 0.
        press(KeyEvent.KEYCODE_PAGE_DOWN)
        assertEquals(2, listIndex.intValue)
        press(KeyEvent.KEYCODE_PAGE_UP)
        assertEquals(0, listIndex.intValue)
        // Right and left step the list's filter, from All to Favorites and back.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(ChannelFilter.Favorites, vm.filter.value)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(ChannelFilter.All, vm.filter.value)
    }
}
