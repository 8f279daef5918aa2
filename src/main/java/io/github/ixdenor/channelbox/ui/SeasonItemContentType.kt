package io.github.ixdenor.channelbox.ui

/** Content type for season rows: applies the given content-type function to the item at the
 *  row index. */
class SeasonItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items; the content type returned may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
