package io.github.ixdenor.channelbox.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ensurePlaying() runs on the main thread.
internal suspend fun TvViewModel.ensurePlayingOnMain() {
    // Suspends the caller until ensurePlaying() has finished on the main dispatcher.
    withContext(Dispatchers.Main) { ensurePlaying() }
}
