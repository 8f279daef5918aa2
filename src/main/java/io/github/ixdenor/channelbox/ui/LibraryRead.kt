package io.github.ixdenor.channelbox.ui

// Wraps a library read as a step taking an Int argument, which it ignores.
internal fun <T> libraryRead(read: suspend () -> T): suspend (Int) -> T = { read() }
