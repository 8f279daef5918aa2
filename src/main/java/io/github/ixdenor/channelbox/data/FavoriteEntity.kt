package io.github.ixdenor.channelbox.data

/**
 * Equality depends only on channelId.
 */
data class FavoriteEntity(val channelId: String)
