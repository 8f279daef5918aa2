/*
 * Sorts hidden items alphabetically by label, ignoring case by lowercasing both.
 */
package io.github.ixdenor.channelbox.ui

class LockedItemsComparator : Comparator<TvViewModel.HiddenItem> {
    override fun compare(a: TvViewModel.HiddenItem, b: TvViewModel.HiddenItem): Int {
        return compareValues(a.label.lowercase(), b.label.lowercase())
    }
}
