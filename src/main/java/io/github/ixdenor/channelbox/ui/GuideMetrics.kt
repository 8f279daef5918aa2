/*
 * Holds the sizes the guide screen is laid out with, and derives the height of the top area from
 * them.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.ui.unit.Dp

/** Layout dimensions of the guide screen. */
data class GuideMetrics(
    val previewWidth: Dp,
    val previewHeight: Dp,
    val previewPadding: Dp,
    val channelColumn: Dp,
    val rowHeight: Dp,
    val compact: Boolean,
) {
    /**
     * For example, a preview height of 200dp and padding of 8dp give 216dp.
     */
    val topHeight: Dp get() = previewHeight + previewPadding * 2
}
