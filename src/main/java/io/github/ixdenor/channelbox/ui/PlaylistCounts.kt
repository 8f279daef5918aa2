/*
 * Counts list items per playlist id from the selector; ids with no items are absent.
 */
package io.github.ixdenor.channelbox.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.collections.eachCount

internal fun <T> Flow<List<T>>.playlistCounts(playlistId: T.() -> String): Flow<Map<String, Int>> =
    map { list -> list.groupingBy { it.playlistId() }.eachCount() }
