/*
 * For each upstream recordings list, emits the set of channel ids whose status is exactly
 * "recording".
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.RecordingEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Channel ids currently being recorded. */
class RecordingChannelIdsFlow(private val upstream: Flow<List<RecordingEntity>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Several recordings on one channel give a single id, and an empty list emits an empty
        // set.
        upstream.collect { list ->
            collector.emit(list.filter { it.status == "recording" }.map { it.channelId }.toSet())
        }
    }
}
