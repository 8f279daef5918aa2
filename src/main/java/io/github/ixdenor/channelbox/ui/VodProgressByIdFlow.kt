/*
 * Adapts the saved-progress list flow into a map-typed flow. It collects the upstream through
 * VodProgressByIdCollector, which receives the downstream collector, once per collect call.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodProgressEntity

import kotlinx.coroutines.flow.Flow

class VodProgressByIdFlow(
  private val upstream: Flow<List<VodProgressEntity>>,
) : Flow<Map<String, VodProgressEntity>> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, VodProgressEntity>>) {
    upstream.collect(VodProgressByIdCollector(collector))
  }
}
