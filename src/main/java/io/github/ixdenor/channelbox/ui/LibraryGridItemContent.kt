package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import io.github.ixdenor.channelbox.data.VodEntity
import io.github.ixdenor.channelbox.data.VodProgressEntity

/** Body of one poster-grid cell: resolves the movie, its saved progress and focus state, then
 *  hands them to [PosterCard]. */
class LibraryGridItemContent(
    private val items: List<VodEntity>,
    private val progress: Map<String, VodProgressEntity>,
    private val browser: VodBrowser,
    private val onPlay: (VodEntity, VodEntity?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items; a movie with no saved progress gets null progress.
        val movie = items[index]
        // Focus is matched by id, so it stays on the same movie even if its grid position changes.
        PosterCard(
            item = movie,
            progress = progress[movie.id],
            focusRequested = movie.id == browser.focusId,
            focusToken = browser.focusToken,
            onFocused = VodLibraryFocusAction(browser, movie),
            onClick = VodLibraryPlayAction(movie, browser, onPlay),
        )
    }
}

/** Focus handler of a poster: remembers it as the one to focus again on coming back to the grid. */
internal class VodLibraryFocusAction(
    private val browser: VodBrowser,
    private val movie: VodEntity,
) : () -> Unit {
    override fun invoke() {
        browser.focusId = movie.id
    }
}
