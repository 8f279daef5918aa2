/*
 * Empties the search query and then sets the browser's category to id, including null.
 */
package io.github.ixdenor.channelbox.ui

internal class ClearQueryAndSelectCategory(
    private val browser: VodBrowser,
    private val id: String?,
) : () -> Unit {
    override fun invoke() {
        browser.query = ""
        browser.category = id
    }
}
