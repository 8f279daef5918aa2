// A stand-in for androidx.tv:tv-material, which no registry here serves.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A filled pill button: light when idle, full onSurface and enlarged when focused. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Colours, shape, scale, border and content padding are fixed in this stub; the library's
    // Button takes each of them as an argument, along with a long-click callback.
    val scheme = MaterialTheme.colorScheme
    ButtonSurface(
        onClick, modifier, enabled,
        ClickableSurfaceDefaults.colors(
            containerColor = scheme.onSurface.copy(alpha = 0.8f),
            contentColor = scheme.surface,
            focusedContainerColor = scheme.onSurface,
            focusedContentColor = scheme.surface,
        ),
        ClickableSurfaceDefaults.border(),
        content,
    )
}

/** An outlined pill button: transparent with a thin outline, filled like [Button] when focused. */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    ButtonSurface(
        onClick, modifier, enabled,
        ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = scheme.onSurface,
            focusedContainerColor = scheme.onSurface,
            focusedContentColor = scheme.surface,
        ),
        ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.5.dp, scheme.onSurface.copy(alpha = 0.5f)), CircleShape),
            focusedBorder = Border(BorderStroke(1.5.dp, scheme.onSurface), CircleShape),
        ),
        content,
    )
}

@Composable
private fun ButtonSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    colors: ClickableSurfaceColors,
    border: ClickableSurfaceBorder,
    content: @Composable RowScope.() -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = colors,
        scale = ClickableSurfaceDefaults.scale(),
        border = border,
    ) {
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.merge(fontSize = 14.sp, fontWeight = FontWeight.Medium)) {
            Row(
                Modifier.defaultMinSize(minWidth = 58.dp, minHeight = 40.dp).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}
