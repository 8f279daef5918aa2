package io.github.ixdenor.channelbox.ui

import androidx.compose.ui.graphics.Color

/** Fixed dark colour palette. */
object Palette {
    /**
     * Colours are ARGB, so the leading byte is alpha and 0xFF is fully opaque.
     */
    val Background = Color(0xFF0B0F14)
    val Panel = Color(0xF2121820)      // almost opaque
    val Surface = Color(0xFF18202A)
    val SurfaceLive = Color(0xFF1F2A37)
    val Accent = Color(0xFF3D8BFD)
    val Text = Color(0xFFF2F5F8)
    val TextDim = Color(0xFFA3AFBF)
    val Favorite = Color(0xFFFFC94D)
    val Error = Color(0xFFFF6B6B)
    val Recording = Color(0xFFFF4D4D)
}
