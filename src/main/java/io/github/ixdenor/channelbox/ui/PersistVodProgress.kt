package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodEntity
import io.github.ixdenor.channelbox.data.VodProgressEntity

// Nearly finished items drop their progress; only positions past 30 s are stored.
internal suspend fun TvViewModel.persistVodProgress(dur: Long, pos: Long, item: VodEntity, showId: String?) {
        // A duration of zero or less never clears; a 3,600,000 ms item clears from 3,420,000 ms.
        if (dur > 0 && pos >= dur * 0.95) {
            repo.clearProgress(item.id)
        } else if (pos > 30_000) {
            repo.saveProgress(
                VodProgressEntity(item.id, pos, dur, System.currentTimeMillis(), showId)
            )
        }
    }
