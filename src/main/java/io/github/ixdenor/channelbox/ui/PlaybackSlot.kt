package io.github.ixdenor.channelbox.ui

/** The controls in the playback overlay's row. */
enum class PlaybackSlot {
    /**
     * Declaration order sets each slot's ordinal and its place in entries.
     */
    REWIND, PLAY, FORWARD, CAPTIONS, OPTIONS, 
}
