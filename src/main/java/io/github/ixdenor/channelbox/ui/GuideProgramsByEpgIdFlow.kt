/*
 * Regroups each upstream program list by epgId and emits one map per list, the same way
 * ProgramsByEpgIdFlow does.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ProgramEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Same grouping as [ProgramsByEpgIdFlow], for a second upstream. */
class GuideProgramsByEpgIdFlow(private val upstream: Flow<List<ProgramEntity>>) : Flow<Map<String, List<ProgramEntity>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<ProgramEntity>>>) {
        // An empty list emits an empty map, and each group keeps the upstream order.
        upstream.collect { list -> collector.emit(list.groupBy { it.epgId }) }
    }
}
