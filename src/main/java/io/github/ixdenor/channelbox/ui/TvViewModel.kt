package io.github.ixdenor.channelbox.ui

/**
 * 7,200,000 ms; GUIDE_STEP is 30 minutes, 1,800,000 ms.
 */
internal const val GUIDE_SPAN = 2 * 60 * 60_000L
internal const val GUIDE_STEP = 30 * 60_000L

/** Synthetic category selecting the continue-watching list. */
internal const val VOD_CONTINUE = "\u0000continue"

internal const val VOD_PAGE = 3000
internal const val VOD_SEARCH_LIMIT = 300
