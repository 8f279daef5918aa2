/*
 * Content-type function that returns null for every item.
 */
package io.github.ixdenor.channelbox.ui

private object GridDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
