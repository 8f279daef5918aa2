/*
 * Holds the fill colours for a settings row at rest, focused and pressed, two content colours, and
 * one rounded shape shared by rows.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Colours and shape shared by the settings rows. */
internal object Rows {
    val Rest = Color(0x0AFFFFFF)
    val Focus = Color(0xFFECF1F6)
    val Pressed = Color(0xFFD9E1EA)

    val OnFocus = Color(0xFF0E141B)
    val OnFocusDim = Color(0xFF4A5868)
    val Shape = RoundedCornerShape(12.dp)
}
