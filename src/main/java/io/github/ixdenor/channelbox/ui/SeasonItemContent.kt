package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.ixdenor.channelbox.data.VodEntity

/**
 * One row of the season list: formats the season label and episode count from the
 * season-number Int at this row, then renders the entry. Season 0 is shown as "Episodes".
 */
class SeasonItemContent(
    private val items: List<*>,
    private val episodes: List<VodEntity>?,
    private val browser: VodBrowser,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be an Int season number, or this cast throws.
        val seasonNumber = items[index] as Int
        val seasonLabel = if (seasonNumber == 0) "Episodes" else "Season $seasonNumber"
        // Null episodes gives a count of 0; for example, seasons 1, 1, 2 give season 1 a count of
        // 2.
        val episodeCount = episodes?.count { it.season == seasonNumber } ?: 0
        CategoryEntry(
            label = seasonLabel,
            count = episodeCount,
            selected = browser.season == seasonNumber,
            modifier = Modifier,
            onClick = SetSeasonAction(browser, seasonNumber),
            onFocused = SetSeasonOnFocusAction(browser, seasonNumber),
        )
    }
}
