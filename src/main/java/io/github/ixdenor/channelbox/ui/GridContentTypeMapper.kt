/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package io.github.ixdenor.channelbox.ui

private class GridContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
