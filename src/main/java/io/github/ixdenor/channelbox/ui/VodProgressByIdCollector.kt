/*
 * Wraps a downstream collector and turns each received progress list into a map keyed by id before
 * passing it on.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodProgressEntity
import kotlinx.coroutines.flow.FlowCollector

/** Indexes VOD progress entries by id. */
class VodProgressByIdCollector(private val collector: FlowCollector<Map<String, VodProgressEntity>>) : FlowCollector<List<VodProgressEntity>> {
    override suspend fun emit(value: List<VodProgressEntity>) {
        // When ids repeat, associateBy keeps the last entry.
        collector.emit(value.associateBy { it.id })
    }
}
