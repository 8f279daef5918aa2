/*
 * Opens a category by clearing the search and selecting id. For a locked category, that step is
 * handed as the callback to requirePin, along with a prompt naming the label.
 */
package io.github.ixdenor.channelbox.ui

internal class OpenCategoryAction(
    private val locked: Boolean,
    private val model: TvViewModel,
    private val label: String,
    private val browser: VodBrowser,
    private val id: String?,
) : () -> Unit {
    override fun invoke() {
        val open = ClearQueryAndSelectCategory(browser, id)
        if (locked) model.requirePin("Enter your PIN to open $label") { open() } else open()
    }
}
