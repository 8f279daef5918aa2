package io.github.ixdenor.channelbox.ui

/** Handler for a season entry that switches the browser to that season. */
internal class SetSeasonAction(
    private val browser: VodBrowser,
    private val season: Int,
) : () -> Unit {
    /**
     * Changes only the season; focus and playback are left as they are.
     */
    override fun invoke() { browser.season = season }
}
