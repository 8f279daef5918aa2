/*
 * Sorts hidden items by label ignoring case, by lowercasing both labels before comparing.
 */
package io.github.ixdenor.channelbox.ui

import java.util.Comparator

internal class HiddenChannelLabelComparator : Comparator<TvViewModel.HiddenItem> {
    override fun compare(a: TvViewModel.HiddenItem, b: TvViewModel.HiddenItem) =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
