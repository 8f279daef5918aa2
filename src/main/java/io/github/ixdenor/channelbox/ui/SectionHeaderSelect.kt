/*
 * Header click callback that reports its fixed row index to onSelect.
 */
package io.github.ixdenor.channelbox.ui

internal class SectionHeaderSelect(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
