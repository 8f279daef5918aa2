package io.github.ixdenor.channelbox.data

/** A VOD category name with how many titles it holds. */
data class VodCategory(val name: String, val count: Int)
