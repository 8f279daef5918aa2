/*
 * Asks the model to flip the lock of category id for the browser's kind. id must be non-null here.
 */
package io.github.ixdenor.channelbox.ui

internal class ToggleCategoryLockAction(
    private val model: TvViewModel,
    private val browser: VodBrowser,
    private val id: String?,
    private val locked: Boolean,
) : () -> Unit {
    override fun invoke() {
        model.setVodCategoryLocked(browser.kind, id!!, !locked)
    }
}
