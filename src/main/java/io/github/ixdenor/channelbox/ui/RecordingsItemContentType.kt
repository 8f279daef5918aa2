/*
 * Content type for recording rows: always null, so all rows share one type; a bad index throws.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.RecordingEntity
import kotlin.jvm.internal.Lambda

class RecordingsItemContentType(
    private val items: List<RecordingEntity>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
