@file:JvmName("AppIconsKt")

package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon

@Composable
fun AppIcon(icon: ImageVector, tint: Color = Palette.text, size: Dp = 18.dp, modifier: Modifier = Modifier) {
  // The content description is null, so accessibility services skip the icon and the surrounding
  // element must carry the label.
  Icon(icon, null, modifier.size(size), tint)
}
