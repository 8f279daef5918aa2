package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ChannelEntity

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/** Content type of the guide's channel list; every item has none. */
class GuideChannelItemContentType(
  private val items: List<ChannelEntity>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
  /**
   * The lookup still throws on an out-of-range index before returning null.
   */
  override fun invoke(index: Int): Any? { items[index]; return null }
}
