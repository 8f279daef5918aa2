/*
 * Turns each upstream list of recordings into one emitted set of recording keys, built from the
 * channel id and program start of active recordings.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.RecStatus
import io.github.ixdenor.channelbox.data.RecordingEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Recording keys of active recordings that have a program start. */
class ActiveRecordingKeysFlow(private val upstream: Flow<List<RecordingEntity>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Recordings with no program start are skipped, and duplicate keys collapse into one set
        // entry.
        upstream.collect { list ->
            collector.emit(
                list.filter { it.status in RecStatus.ACTIVE }
                    .mapNotNull { e -> e.programStart?.let { TvViewModel.recordingKey(e.channelId, it) } }
                    .toSet(),
            )
        }
    }
}
