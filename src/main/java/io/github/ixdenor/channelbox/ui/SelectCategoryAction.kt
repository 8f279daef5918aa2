/*
 * Selects category id only while no search query is active and the category is either unlocked or
 * the model reports unlocked. Otherwise it does nothing.
 */
package io.github.ixdenor.channelbox.ui

internal class SelectCategoryAction(
    private val browser: VodBrowser,
    private val locked: Boolean,
    private val model: TvViewModel,
    private val id: String?,
) : () -> Unit {
    override fun invoke() {
        if (browser.query.isBlank() && (!locked || model.unlocked)) browser.category = id
    }
}
