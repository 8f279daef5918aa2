/*
 * Gives a grid index its span by looking up items[index] and passing the span scope and that item
 * to the item-based span function. An out-of-range index throws from the list lookup.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridSpanMapper(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<*>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }

}
