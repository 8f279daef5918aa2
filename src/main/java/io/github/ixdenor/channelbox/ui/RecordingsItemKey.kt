/*
 * Lazy-list key for recordings that passes each index and its RecordingEntity to the supplied key
 * function.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.RecordingEntity
import kotlin.jvm.internal.Lambda

class RecordingsItemKey(
    private val key: (Int, RecordingEntity) -> Any,
    private val items: List<RecordingEntity>,
) : Lambda<Any?>(1), Function1<Int, Any?> { override fun invoke(index: Int): Any? = key(index, items[index]) }
