/*
 * Emits one map per upstream program list, with programs keyed by their epgId.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ProgramEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Groups guide programs by EPG id. */
class ProgramsByEpgIdFlow(private val upstream: Flow<List<ProgramEntity>>) : Flow<Map<String, List<ProgramEntity>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<ProgramEntity>>>) {
        // Keys follow the order in which each epgId first appears, and programs that share an
        // epgId stay in upstream order.
        upstream.collect { list -> collector.emit(list.groupBy { it.epgId }) }
    }
}
