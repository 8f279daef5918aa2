/*
 * Clears browser.focusId only while it still equals this item's id, so another item's focus is
 * kept.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodEntity

private class ClearFocusAction(
    private val browser: VodBrowser,
    private val item: VodEntity,
) : () -> Unit {
    override fun invoke() {
        if (browser.focusId == item.id) browser.focusId = null
    }
}
