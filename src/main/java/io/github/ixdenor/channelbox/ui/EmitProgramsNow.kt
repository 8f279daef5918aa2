package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ProgramEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// The upstream value only triggers a refresh; the six-hour window starts at the current time.
internal suspend fun TvViewModel.emitProgramsNow(collector: FlowCollector<List<ProgramEntity>>, value: Any?) {
        (value as Number).toLong()
        // The cast comes first, so a non-numeric upstream value throws before any query.
        val now = System.currentTimeMillis()
        collector.emitAll(repo.programs(now, now + 21_600_000L))
    }
