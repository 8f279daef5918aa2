/*
 * Orders hidden items by lowercasing each label on every comparison, so labels differing only in
 * case compare equal.
 */
package io.github.ixdenor.channelbox.ui

import java.util.Comparator

internal class HiddenItemLabelComparator : Comparator<TvViewModel.HiddenItem> {
    // Case-insensitive sort by label.
    override fun compare(a: TvViewModel.HiddenItem, b: TvViewModel.HiddenItem) =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
