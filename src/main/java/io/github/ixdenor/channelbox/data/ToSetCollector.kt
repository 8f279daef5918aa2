/*
 * Converts each emitted list to a set before passing it downstream, dropping duplicates.
 */
package io.github.ixdenor.channelbox.data

import kotlinx.coroutines.flow.FlowCollector

class ToSetCollector(private val downstream: FlowCollector<Set<String>>) :
    FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) = downstream.emit(value.toSet())
}
