package io.github.ixdenor.channelbox.ui

/** A control in the live overlay's button row. */
enum class LiveSlot { FAVORITE, RECORD, PAUSE, LIVE, CAPTIONS, MULTIVIEW, PIP, OPTIONS }
