package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ChannelEntity

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/** Item key of the guide's channel list, computed from index and channel. */
class GuideChannelItemKey(
  private val key: (Int, ChannelEntity) -> Any,
  private val items: List<ChannelEntity>,
) : Lambda<Any>(1), Function1<Int, Any> {
  /**
   * Throws when index is outside items; the key receives both index and channel.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
