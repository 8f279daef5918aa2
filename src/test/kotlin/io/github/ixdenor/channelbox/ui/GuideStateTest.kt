package io.github.ixdenor.channelbox.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The guide window's rules: where the focus goes in time and how the 2-hour window follows it. */
@RunWith(RobolectricTestRunner::class)
class GuideStateTest {
    private val store = ViewModelStore()
    private val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(RuntimeEnvironment.getApplication()))[TvViewModel::class.java]
    private val min = 60_000L
    private val half = TvViewModel.roundDown(System.currentTimeMillis())

    // the channel's programmes are filed under its guide id, not its own id
    private val channel = ChannelEntity("c1", 1, "One", "", null, "http://h/1", epgId = "e1")
    private val bare = ChannelEntity("c2", 2, "Two", "", null, "http://h/2", epgId = null)
    private val a = ProgramEntity(epgId = "e1", start = half - 60 * min, stop = half + 10 * min, title = "A", description = null)
    private val b = ProgramEntity(epgId = "e1", start = half + 10 * min, stop = half + 200 * min, title = "B", description = null)
    private val programs = mapOf("e1" to listOf(a, b), "c1" to emptyList())

    @After
    fun clear() = store.clear()

    @Test
    fun openCentresOnThePlayingChannelAtNow() {
        val state = GuideState()
        state.open(listOf(bare, channel), "c1", vm)
        assertEquals(1, state.row)
        assertEquals(half, vm.guideStart.value)
        assertEquals(half, TvViewModel.roundDown(state.focusTime))
        state.open(listOf(bare, channel), "gone", vm)
        assertEquals(0, state.row)
    }

    @Test
    fun programAtFindsTheProgrammeOnAirAtTheFocusTime() {
        val state = GuideState()
        assertEquals(a, state.programAt(channel, programs, half))
        // the intervals are half-open: at a's stop it is b's turn
        assertEquals(b, state.programAt(channel, programs, a.stop))
        assertEquals(a, state.programAt(channel, programs, b.start - 1))
        assertNull(state.programAt(bare, programs, half))
        assertNull(state.programAt(channel, programs, b.stop))
    }

    @Test
    fun horizontalMovesStepProgrammeByProgrammeAndTheWindowFollows() {
        val state = GuideState()
        state.open(listOf(channel), "c1", vm)
        state.focusTime = half
        // ▶ jumps to the end of the programme on air, inside the window
        state.moveHorizontal(1, channel, programs, vm)
        assertEquals(a.stop, state.focusTime)
        assertEquals(half, vm.guideStart.value)
        // past the window's end the window moves so the target sits 90 minutes in
        state.moveHorizontal(1, channel, programs, vm)
        assertEquals(b.stop, state.focusTime)
        assertEquals(TvViewModel.roundDown(b.stop - 90 * min), vm.guideStart.value)
        // with no programme it steps GUIDE_STEP from the rounded focus time
        state.moveHorizontal(1, channel, programs, vm)
        assertEquals(TvViewModel.roundDown(b.stop) + GUIDE_STEP, state.focusTime)
        // ◀ lands just before the start of the programme on air, so the previous one is focused
        state.focusTime = b.start
        state.moveHorizontal(-1, channel, programs, vm)
        assertEquals(b.start - 1, state.focusTime)
        assertEquals(a, state.programAt(channel, programs))
        // before the window's start the window starts at the target's half hour
        state.moveHorizontal(-1, channel, programs, vm)
        assertEquals(a.start - 1, state.focusTime)
        assertEquals(TvViewModel.roundDown(a.start - 1), vm.guideStart.value)
        // never more than six hours back
        repeat(14) { state.moveHorizontal(-1, bare, programs, vm) }
        assertTrue(state.focusTime >= System.currentTimeMillis() - 6 * 60 * min)
        assertTrue(state.focusTime < System.currentTimeMillis() - 5 * 60 * min)
    }

    @Test
    fun verticalMovesWrapOrClamp() {
        val state = GuideState()
        state.moveVertical(-1, 3, wrap = true)
        assertEquals(2, state.row)
        state.moveVertical(1, 3, wrap = true)
        assertEquals(0, state.row)
        // a page (no wrap) stops at the ends
        state.moveVertical(8, 3)
        assertEquals(2, state.row)
        state.moveVertical(-8, 3)
        assertEquals(0, state.row)
        // an empty list leaves the row alone
        state.row = 1
        state.moveVertical(1, 0, wrap = true)
        assertEquals(1, state.row)
    }
}
