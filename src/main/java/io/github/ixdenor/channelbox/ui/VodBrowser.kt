package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.github.ixdenor.channelbox.data.VodEntity

/** One VOD library browser. */
class VodBrowser {
  var kind by mutableStateOf("movie")
  var category by mutableStateOf<String?>(null)
  var query by mutableStateOf("")

  /** null = loading. */
  var items by mutableStateOf<List<VodEntity>?>(null)

  /** The poster grid's scroll position. */
  val grid = LazyGridState()

  var show by mutableStateOf<VodEntity?>(null)
  var episodes by mutableStateOf<List<VodEntity>?>(null)
  var season by mutableStateOf<Int?>(null)

  /** Scroll position of the episode list. */
  val episodeList = LazyListState()

  /** Id of the poster to focus when coming back to the grid. */
  var focusId by mutableStateOf<String?>(null)

  /** Bumped to ask the grid to request focus again. */
  var focusToken by mutableIntStateOf(0)

  /** Grid scroll key. */
  internal var listKey = ""

  /** Switch the active library, clearing per-library state. */
  fun open(kind: String) {
    // Reopening the same kind keeps its category, query and loaded items.
    if (this.kind != kind) {
      this.kind = kind
      category = null
      query = ""
      items = null
    }
    // Any open series is always dropped, even when the kind is unchanged.
    show = null
    episodes = null
    focusToken++
  }

  /** Open a series, starting without a loaded episode list or season. */
  fun openShow(s: VodEntity) {
    // Cleared here; closeShow sets it from the series being closed.
    focusId = null
    show = s
    episodes = null
    season = null
  }

  /** Drop back to the grid, refocusing the poster of the series that was open. */
  fun closeShow() {
    // Must read show before it is cleared below, or no poster id survives.
    focusId = show?.id
    show = null
    episodes = null
    focusToken++
  }
}
