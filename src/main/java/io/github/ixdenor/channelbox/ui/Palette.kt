package io.github.ixdenor.channelbox.ui

import androidx.compose.ui.graphics.Color

/** Fixed dark colour palette. */
object Palette {
    /**
     * Colours are ARGB, so the leading byte is alpha and 0xFF is fully opaque.
     */
    val background = Color(0xFF0B0F14)
    val panel = Color(0xF2121820)      // almost opaque
    val surface = Color(0xFF18202A)
    val surfaceLive = Color(0xFF1F2A37)
    val accent = Color(0xFF3D8BFD)
    val accentDeep = Color(0xFF1D4E94)  // selected-row fill under white text
    val text = Color(0xFFF2F5F8)
    val textDim = Color(0xFFA3AFBF)
    val favorite = Color(0xFFFFC94D)
    val error = Color(0xFFFF6B6B)
    val warning = Color(0xFFB86E00)     // amber, dark enough for white text
    val recording = Color(0xFFFF4D4D)
}
