package io.github.ixdenor.channelbox.ui

/** Returns null for every item of the second show list. */
object NullEntryContentType : (Any?) -> Nothing? {
    /**
     * The argument is never inspected, so null or any other input is accepted.
     */
    override fun invoke(item: Any?): Nothing? = null
}
