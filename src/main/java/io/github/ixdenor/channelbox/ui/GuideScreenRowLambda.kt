package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.Composer

import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

import kotlin.jvm.functions.Function2

/** Restart block that recomposes one guide row with the captured arguments. */
class GuideScreenRowLambda(
  private val channel: ChannelEntity,
  private val programs: List<ProgramEntity>,
  private val focused: Boolean,
  private val focusTime: Long,
  private val guideStart: Long,
  private val now: Long,
  private val playing: Boolean,
  private val favorite: Boolean,
  private val recordingKeys: Set<String>,
  private val canCatchUp: (ProgramEntity) -> Boolean,
  private val onTune: () -> Unit,
  private val onProgram: (ProgramEntity) -> Unit,
  private val onMenu: (ProgramEntity?) -> Unit,
  private val changed: Int,
  private val defaultMask: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * As with the screen block, the run is forced, so the row body is re-executed with the captured
   * arguments.
   */
  override fun invoke(composer: Composer, scopeChanged: Int) { composer.runComposable { GuideRow(channel, programs, focused, focusTime, guideStart, now, playing, favorite, recordingKeys, canCatchUp, onTune, onProgram, onMenu) } }
}
