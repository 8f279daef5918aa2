package io.github.ixdenor.channelbox.ui

// Looks the item up and reports no content type for it.
class IndexedItemContentType(internal val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // The item is discarded, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
