package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

/** Schedule a recording of whatever is airing on [ch] right now. */
internal suspend fun TvViewModel.scheduleCurrentRecording(program: ProgramEntity?, ch: ChannelEntity, now: Long) {
  val title: String = program?.title ?: ch.name
  // Without guide data this records 120 minutes from now; otherwise it ends 2 minutes after the
  // program's stop.
  recorder.schedule(
    ch,
    title,
    now,
    if (program != null) program.stop + 2 * 60_000L else now + 120 * 60_000L,
    program?.start,
  )
  showToast("● Recording: $title")
}
