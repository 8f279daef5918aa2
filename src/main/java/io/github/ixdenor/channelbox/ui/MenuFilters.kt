/*
 * Merges every section's filters in order, falling back to All and Favorites when none result.
 */
package io.github.ixdenor.channelbox.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<List<TvViewModel.MenuSection>>.menuFilters(): Flow<List<ChannelFilter>> = map { sections ->
    sections.flatMap { it.filters }
        .ifEmpty { listOf(ChannelFilter.All, ChannelFilter.Favorites) }
}
