/*
 * Draws one guide row for a channel index in a lazy list. It finds the channel, its programs and
 * its focus, playing and favorite flags, binds the channel into the four callbacks, and passes all
 * of it to GuideRow. The bound callbacks are kept in the composition, so they stay the same
 * instances until the callback or the channel changes. The change bits passed to invoke decide
 * whether the whole item is skipped.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

/** Item content of the guide's channel list: one [GuideRow] per channel. */
class GuideChannelItemContent(
  private val items: List<ChannelEntity>,
  private val state: GuideState,
  private val guideStart: Long,
  private val now: Long,
  private val playingId: String,
  private val favorites: Set<String>,
  private val recordingKeys: Set<String>,
  private val canCatchUp: (ChannelEntity, ProgramEntity) -> Boolean,
  private val onTune: (ChannelEntity) -> Unit,
  private val onProgram: (ChannelEntity, ProgramEntity) -> Unit,
  private val onMenu: (ChannelEntity, ProgramEntity?) -> Unit,
  private val programs: Map<String, List<ProgramEntity>>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
    var dirty = changed
    // Bits 0x6 describe the scope. When the caller left them as zero, the composer is asked, and
    // 0x4 is recorded for changed or 0x2 for unchanged.
    if (changed and 0x6 == 0) {
      dirty = changed or if (composer.changed(scope)) 0x4 else 0x2
    }
    // Bits 0x30 do the same for the index, with 0x20 for changed and 0x10 for unchanged.
    if (changed and 0x30 == 0) {
      dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
    }
    // To skip, the composer must be skipping and dirty masked with 0x93 must equal 0x92. For
    // example, changed 0x80 with scope and index unchanged gives 0x92 and can skip, while changed
    // 0 gives 0x12 and runs the body.
    if (dirty and 0x93 != 0x92 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
      }
      // An index outside items throws here.
      val channel = items[index]
      composer.startReplaceGroup(-464383818)
      // A channel with no epgId, or with no entry in programs, gets an empty program list.
      val channelPrograms = channel.epgId?.let { programs[it] } ?: emptyList<ProgramEntity>()
      // Only the row equal to state.row is focused.
      val focused = index == state.row
      val focusTime = state.focusTime
      val playing = channel.id == playingId
      val favorite = favorites.contains(channel.id)
      composer.startReplaceGroup(262129276)
      val canCatchUpChanged = composer.changed(canCatchUp) or composer.changed(channel)
      var canCatchUpValue = composer.rememberedValue()
      // The lambda is rebuilt when the callback or the channel changes, or when nothing is stored
      // yet. Otherwise the stored instance is reused, so GuideRow sees an equal argument.
      if (canCatchUpChanged || canCatchUpValue === Composer.Empty) {
        canCatchUpValue = { p: ProgramEntity -> canCatchUp(channel, p) }
        composer.updateRememberedValue(canCatchUpValue)
      }
      composer.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      val canCatchUpProgram = canCatchUpValue as (ProgramEntity) -> Boolean
      composer.startReplaceGroup(262131088)
      val onTuneChanged = composer.changed(onTune) or composer.changed(channel)
      var onTuneValue = composer.rememberedValue()
      if (onTuneChanged || onTuneValue === Composer.Empty) {
        onTuneValue = { onTune(channel) }
        composer.updateRememberedValue(onTuneValue)
      }
      composer.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      val onTuneChannel = onTuneValue as () -> Unit
      composer.startReplaceGroup(262132635)
      val onProgramChanged = composer.changed(onProgram) or composer.changed(channel)
      var onProgramValue = composer.rememberedValue()
      if (onProgramChanged || onProgramValue === Composer.Empty) {
        onProgramValue = { p: ProgramEntity -> onProgram(channel, p) }
        composer.updateRememberedValue(onProgramValue)
      }
      composer.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      val onProgramChannel = onProgramValue as (ProgramEntity) -> Unit
      composer.startReplaceGroup(262134424)
      val onMenuChanged = composer.changed(onMenu) or composer.changed(channel)
      var onMenuValue = composer.rememberedValue()
      if (onMenuChanged || onMenuValue === Composer.Empty) {
        onMenuValue = { program: ProgramEntity? -> onMenu(channel, program) }
        composer.updateRememberedValue(onMenuValue)
      }
      composer.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      val onMenuChannel = onMenuValue as (ProgramEntity?) -> Unit
      // GuideRow compares every argument itself.
      composer.runComposable { GuideRow(channel, channelPrograms, focused, focusTime, guideStart, now, playing, favorite, recordingKeys, canCatchUpProgram, onTuneChannel, onProgramChannel, onMenuChannel) }
      // This closes the group opened before the channel lookup.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // The stored content of the item is kept as it is.
      composer.skipToGroupEnd()
    }
  }
}
