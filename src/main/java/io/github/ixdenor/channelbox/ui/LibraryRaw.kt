/*
 * Picks which library query to run: text search, continue-watching list, all items, or one
 * category.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodEntity

internal suspend fun libraryRaw(model: TvViewModel, query: String, kind: String, category: String?): List<VodEntity> {
    val trimmed = query.trim()
    return when {
        // Escapes backslash first, then % and _, so typed wildcards match literally inside the
        // surrounding % pattern.
        trimmed.isNotEmpty() -> model.repo.vod.search(kind, "%" + trimmed.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%", VOD_SEARCH_LIMIT)
        // Sentinel category that selects the continue-watching list
        category == VOD_CONTINUE -> model.repo.vod.continueWatching(kind)
        category == null -> model.repo.vod.allItems(kind, VOD_PAGE)
        else -> model.repo.vod.categoryItems(kind, category, VOD_PAGE)
    }
}
