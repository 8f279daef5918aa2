/*
 * Renders one episode row of a lazy list: it looks up the episode by index, attaches its saved
 * progress, wires focus so the season's first episode and any row the browser names can be
 * focused, and remembers a click handler that plays the episode within its show.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import io.github.ixdenor.channelbox.data.VodEntity
import io.github.ixdenor.channelbox.data.VodProgressEntity

internal class EpisodeItem(
    private val items: List<VodEntity>,
    private val browser: VodBrowser,
    private val progress: Map<String, VodProgressEntity>,
    private val inSeason: List<VodEntity>,
    private val firstEpisode: FocusRequester,
    private val onPlay: (VodEntity, VodEntity?) -> Unit,
    private val show: VodEntity,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val ep = items[index]
        val rowFocus = remember { FocusRequester() }
        // Re-focus this row whenever the browser asks for it with a new token
        if (ep.id == browser.focusId) {
            LaunchedEffect(browser.focusToken) { rowFocus.requestFocusOnAppear() }
        }
        val prog = progress[ep.id]
        // inSeason must not be empty, because first() throws on an empty list.
        val anchor = if (ep == inSeason.first()) {
            Modifier.focusRequester(firstEpisode)
        } else {
            Modifier
        }.focusRequester(rowFocus)
        // The handler is rebuilt only when one of these four keys changes.
        val onClick = remember(browser, ep, onPlay, show) { ep.playEpisodeAction(browser, onPlay, show) }
        EpisodeRow(ep = ep, progress = prog, modifier = anchor, onClick = onClick)
    }
}
