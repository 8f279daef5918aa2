package io.github.ixdenor.channelbox.ui

/** Key for season rows: applies the given key function to the item at the row index. */
class SeasonItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be within items; the key follows the item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
