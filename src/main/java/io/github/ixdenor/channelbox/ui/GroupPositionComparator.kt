/*
 * Orders group names by the position stored in overrides under each name's original-group key.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.OverrideEntity

class GroupPositionComparator(private val ov: Map<String, OverrideEntity?>, private val model: TvViewModel) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // A missing override sorts the group last, since it gets Int.MAX_VALUE.
        val aPos = ov[TvViewModel.groupKey(model.originalGroup(a))]?.position ?: Int.MAX_VALUE
        val bPos = ov[TvViewModel.groupKey(model.originalGroup(b))]?.position ?: Int.MAX_VALUE
        return compareValues(aPos, bPos)
    }
}
