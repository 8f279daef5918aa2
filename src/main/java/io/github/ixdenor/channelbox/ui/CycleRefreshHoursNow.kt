package io.github.ixdenor.channelbox.ui

import android.app.Application
import io.github.ixdenor.channelbox.data.REFRESH_CHOICES
import io.github.ixdenor.channelbox.system.RefreshWorker

// One-tap cycle of the refresh interval; persists and re-arms background refresh.
internal suspend fun TvViewModel.cycleRefreshHoursNow(currentHours: Int) {
    val i = REFRESH_CHOICES.indexOf(currentHours)
    // An unknown currentHours gives index -1 and restarts at the first choice; the last choice
    // wraps to the first.
    val h = REFRESH_CHOICES[(i + 1).mod(REFRESH_CHOICES.size)]
    container.settings.setRefreshHours(h)
    RefreshWorker.schedule(getApplication<Application>(), h)
}
