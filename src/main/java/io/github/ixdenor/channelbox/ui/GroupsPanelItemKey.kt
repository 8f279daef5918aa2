/*
 * Lazy-list key that passes each index and its MenuRow to the supplied key function.
 */
package io.github.ixdenor.channelbox.ui

import kotlin.jvm.internal.Lambda

class GroupsPanelItemKey(
    private val key: (Int, MenuRow) -> Any,
    private val items: List<MenuRow>,
) : Lambda<Any?>(1), Function1<Int, Any?> { override fun invoke(index: Int): Any? = key(index, items[index]) }
