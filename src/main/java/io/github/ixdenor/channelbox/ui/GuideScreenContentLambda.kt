package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.Composer

import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

import kotlin.jvm.functions.Function2

/** Restart block that recomposes the guide screen with the captured arguments. */
class GuideScreenContentLambda(
  private val state: GuideState,
  private val items: List<ChannelEntity>,
  private val programs: Map<String, List<ProgramEntity>>,
  private val playingId: String,
  private val guideStart: Long,
  private val now: Long,
  private val query: String,
  private val favorites: Set<String>,
  private val recordingKeys: Set<String>,
  private val canCatchUp: (ChannelEntity, ProgramEntity) -> Boolean,
  private val onTune: (ChannelEntity) -> Unit,
  private val onFavorite: (ChannelEntity) -> Unit,
  private val onProgram: (ChannelEntity, ProgramEntity) -> Unit,
  private val onMenu: (ChannelEntity, ProgramEntity?) -> Unit,
  private val onClose: () -> Unit,
  private val onQueryChange: (String) -> Unit,
  private val onSearch: () -> Unit,
  private val onSearchOpen: () -> Unit,
  private val changed: Int,
  private val defaultMask: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The run counts as forced and cannot take the skip path even when every captured argument
   * compares equal.
   */
  override fun invoke(composer: Composer, scopeChanged: Int) { GuideScreenContent(state, items, programs, playingId, guideStart, now, query, favorites, recordingKeys, canCatchUp, onTune, onFavorite, onProgram, onMenu, onClose, onQueryChange, onSearch, onSearchOpen, composer, changed or 0b0001, defaultMask) }
}

/**
 * The guide screen run in [composer] with the arguments [GuideScreenContentLambda] captured: the
 * query is shown as the filter label, the groups button opens the search, a swipe moves the focus
 * time and the clock returns it to now.
 */
internal fun GuideScreenContent(
  state: GuideState,
  items: List<ChannelEntity>,
  programs: Map<String, List<ProgramEntity>>,
  playingId: String,
  guideStart: Long,
  now: Long,
  query: String,
  favorites: Set<String>,
  recordingKeys: Set<String>,
  canCatchUp: (ChannelEntity, ProgramEntity) -> Boolean,
  onTune: (ChannelEntity) -> Unit,
  onFavorite: (ChannelEntity) -> Unit,
  onProgram: (ChannelEntity, ProgramEntity) -> Unit,
  onMenu: (ChannelEntity, ProgramEntity?) -> Unit,
  onClose: () -> Unit,
  onQueryChange: (String) -> Unit,
  onSearch: () -> Unit,
  onSearchOpen: () -> Unit,
  composer: Composer,
  changed: Int,
  defaultMask: Int,
) = composer.runComposable {
  GuideScreen(
    state, items, programs, query, guideStart, now, playingId, favorites, recordingKeys, canCatchUp,
    rememberTimeFormatter(), onTune, onProgram, onMenu, onSearchOpen,
    { state.focusTime += it }, { state.focusTime = now }, onClose,
  )
}
