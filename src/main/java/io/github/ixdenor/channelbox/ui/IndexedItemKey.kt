package io.github.ixdenor.channelbox.ui

// Maps a list position to the key computed from its index and item.
class IndexedItemKey(internal val key: (Int, Any?) -> Any, internal val items: List<Any?>) : (Int) -> Any? {
    /**
     * The item lookup throws IndexOutOfBoundsException when index lies outside items.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
