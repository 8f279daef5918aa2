/*
 * Forwards every list the programs repository emits for a span beginning at the upstream value.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ProgramEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Two-hour window starting at the emitted time.
internal suspend fun TvViewModel.emitProgramsWindow(collector: FlowCollector<List<ProgramEntity>>, value: Any?) {
            // Throws unless value is a Number; fractional values are truncated.
            val from = (value as Number).toLong()
            collector.emitAll(repo.programs(from, from + GUIDE_SPAN))
        }
