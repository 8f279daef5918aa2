package io.github.ixdenor.channelbox.ui

/** Second handler for a season entry; it also switches the browser to that season. */
internal class SetSeasonOnFocusAction(
    private val browser: VodBrowser,
    private val season: Int,
) : () -> Unit {
    /**
     * Has the same effect as SetSeasonAction, so running both leaves one season set.
     */
    override fun invoke() { browser.season = season }
}
