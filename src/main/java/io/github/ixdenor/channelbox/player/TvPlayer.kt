package io.github.ixdenor.channelbox.player

/**
 * Negative, so it cannot clash with a real index, which starts at 0.
 */
const val ADAPTIVE = -1
