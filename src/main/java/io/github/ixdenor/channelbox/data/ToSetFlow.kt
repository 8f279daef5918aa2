package io.github.ixdenor.channelbox.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Re-emits each list from [source] as a set. */
class ToSetFlow(private val source: Flow<List<String>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect starts a new collection of source; nothing is cached between collectors.
        source.collect(ToSetCollector(collector))
    }
}
