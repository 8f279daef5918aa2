/*
 * Tracks the guide's cursor as a channel row plus a focus time, along with the list's scroll
 * state. open resets the focus to now and picks the playing channel, and moveVertical changes
 * rows. moveHorizontal jumps focusTime to an adjacent program edge and slides the view model's
 * guide start so the target stays visible. programAt finds the program covering a time.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

class GuideState {
    var row by mutableIntStateOf(0)
    /** Time anchor kept when the channel changes. */
    var focusTime by mutableLongStateOf(System.currentTimeMillis())
    val listState = LazyListState()

    /** Opens the guide, centred on the current channel. */
    fun open(channels: List<ChannelEntity>, playingId: String?, vm: TvViewModel) {
        val now = System.currentTimeMillis()
        focusTime = now
        vm.setGuideStart(now)
        // A missing or null playingId makes indexOfFirst return -1, which is clamped to row 0.
        row = channels.indexOfFirst { it.id == playingId }.coerceAtLeast(0)
    }

    fun programAt(channel: ChannelEntity?, programs: Map<String, List<ProgramEntity>>, time: Long = focusTime): ProgramEntity? =
        channel?.epgId?.let { programs[it] }?.firstOrNull { time in it.start until it.stop }

    fun moveVertical(delta: Int, channelCount: Int, wrap: Boolean = false) {
        if (channelCount == 0) return
        row = when {
            // With wrap, moving up from row 0 goes to the last row. Otherwise the row is clamped,
            // so with 5 channels, row 4 plus 1 stays 4.
            wrap && delta < 0 && row == 0 -> channelCount - 1
            wrap && delta > 0 && row == channelCount - 1 -> 0
            else -> (row + delta).coerceIn(0, channelCount - 1)
        }
    }

    fun moveHorizontal(delta: Int, channel: ChannelEntity?, programs: Map<String, List<ProgramEntity>>, vm: TvViewModel) {
        val current = programAt(channel, programs)
        // Forward lands on the current program's stop, and backward on 1 ms before its start,
        // which is inside the previous program. Without a program, it falls back to roundDown of
        // focusTime.
        val target = if (delta > 0) {
            current?.stop ?: (TvViewModel.roundDown(focusTime) + GUIDE_STEP)
        } else {
            (current?.start ?: TvViewModel.roundDown(focusTime)) - 1
        }
        // No more than 6 h into the past.
        if (target < System.currentTimeMillis() - 6 * 3600_000L) return
        focusTime = target
        // Slides the guide's 2 h window to keep the target visible.
        val end = vm.guideStart.value + GUIDE_SPAN
        // A target past the window's end lands 90 minutes into the new window.
        if (target >= end) vm.setGuideStart(target - 90 * 60_000L)
        else if (target < vm.guideStart.value) vm.setGuideStart(target)
    }
}
