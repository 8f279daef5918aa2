package io.github.ixdenor.channelbox.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TvRepository {
    // Serialises list refreshes.
    private val mutex = Mutex()

    /**
     * Refreshes the live-TV list on the IO dispatcher while holding the lock. Returns whether it
     * succeeded.
     */
    suspend fun refresh(onChannels: suspend () -> Unit): Boolean = withContext(Dispatchers.IO) {
        // Mutex is not reentrant: calling refresh again from inside this lock suspends forever.
        mutex.withLock {
            try {
                // An exception here reaches the caller after vodChanged runs.
                refreshLocked(onChannels)
            } finally {
                // Signal a VOD change whether or not the refresh succeeded.
                vodChanged()
            }
        }
    }

}
