/*
 * Wraps the library flow so every collector receives the lists through a VisibleVodItemsCollector.
 * That collector applies lock filtering for this query, category and kind. Each collect call
 * starts its own upstream collection.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodEntity

import kotlinx.coroutines.flow.Flow

class VisibleVodItemsFlow(
  private val upstream: Flow<Any?>,
  private val query: String,
  private val category: String?,
  private val viewModel: TvViewModel,
  private val kind: String,
) : Flow<List<VodEntity>> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<VodEntity>>) {
    upstream.collect(VisibleVodItemsCollector(collector, query, category, viewModel, kind))
  }
}
