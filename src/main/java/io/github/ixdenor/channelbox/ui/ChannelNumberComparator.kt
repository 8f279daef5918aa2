/*
 * Orders channels by ascending number, comparing only that field, so equal numbers tie.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.ChannelEntity
import java.util.Comparator

internal class ChannelNumberComparator : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity) = compareValues(a.number, b.number)
}
