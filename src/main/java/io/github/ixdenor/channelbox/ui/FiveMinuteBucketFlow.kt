/*
 * For each upstream millisecond time, emits the index of its five-minute bucket.
 */
package io.github.ixdenor.channelbox.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps millisecond timestamps to five-minute bucket indices. */
class FiveMinuteBucketFlow(private val upstream: Flow<Long>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Integer division by 300000 truncates, so both 600000 and 899999 give 2.
        upstream.collect { nowMs -> collector.emit(nowMs / (5 * 60_000L)) }
    }
}
