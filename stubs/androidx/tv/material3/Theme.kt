// A stand-in for androidx.tv:tv-material, which no registry here serves.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** The theme colours the stand-in's components read. */
@Immutable
class ColorScheme(
    val primary: Color,
    val background: Color,
    val surface: Color,
    val onBackground: Color,
    val onSurface: Color,
)

fun darkColorScheme(
    primary: Color = Color(0xFFA8C8FF),
    background: Color = Color(0xFF111318),
    surface: Color = Color(0xFF111318),
    onBackground: Color = Color(0xFFE2E2E9),
    onSurface: Color = Color(0xFFE2E2E9),
): ColorScheme = ColorScheme(primary, background, surface, onBackground, onSurface)

internal val LocalColorScheme = staticCompositionLocalOf { darkColorScheme() }

/** Colour for text and icons that pass none; a Surface or Button sets it for its content. */
val LocalContentColor = compositionLocalOf { Color.Black }

internal val LocalTextStyle = compositionLocalOf { TextStyle(fontSize = 16.sp) }

@Composable
fun MaterialTheme(colorScheme: ColorScheme = MaterialTheme.colorScheme, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalColorScheme provides colorScheme,
        LocalContentColor provides colorScheme.onSurface,
        content = content,
    )
}

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalColorScheme.current
}
