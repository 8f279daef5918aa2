/*
 * Passes on each VOD list from upstream after removing items whose category has a locked override.
 * Items stay visible while the PIN is unlocked or while browsing a single category. The unlocked
 * state and the overrides are read anew on every emission.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodEntity

class VisibleVodItemsCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<List<VodEntity>>,
  private val query: String,
  private val category: String?,
  private val viewModel: TvViewModel,
  private val kind: String,
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    val all: List<VodEntity> = value as List<VodEntity>
    // Items of locked categories are hidden unless unlocked or browsing a single category.
    val browsing: Boolean = query.isBlank() && category != null && category != VOD_CONTINUE
    val visible: List<VodEntity> =
      if (viewModel.unlocked || browsing) {
        all
      } else {
        // Example: with kind "movie", an item in "Kids" is dropped when overrides hold
        // "vod:movie:Kids" with locked true. An item with no override is kept.
        all.filter { !(viewModel.overrides.value[TvViewModel.vodKey(kind, it.category)]?.locked ?: false) }
      }
    downstream.emit(visible)
  }
}
