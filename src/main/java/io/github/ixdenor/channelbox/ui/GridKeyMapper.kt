/*
 * Turns an item-based key function into an index-based one via items[index].
 */
package io.github.ixdenor.channelbox.ui

private class GridKeyMapper(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
