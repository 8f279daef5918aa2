/*
 * Handles a library item press. A series opens its show in the browser; any other kind is first
 * stored as focusId and then passed to onPlay with a null second argument.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodEntity

internal class VodLibraryPlayAction(
    private val item: VodEntity,
    private val browser: VodBrowser,
    private val onPlay: (VodEntity, VodEntity?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (item.kind == "series") {
            browser.openShow(item)
        } else {
            browser.focusId = item.id
            onPlay(item, null)
        }
    }
}
