/*
 * Gives every row a null content type, so all rows share one type; a bad index still throws.
 */
package io.github.ixdenor.channelbox.ui

import kotlin.jvm.internal.Lambda

class GroupsPanelItemContentType(
    private val items: List<MenuRow>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
