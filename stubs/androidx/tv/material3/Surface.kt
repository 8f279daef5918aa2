// A stand-in for androidx.tv:tv-material, which no registry here serves.
package androidx.tv.material3

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A stroke drawn around a focused surface, over its content. */
@Immutable
class Border(val border: BorderStroke, val shape: Shape = RectangleShape) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

@Immutable
class ClickableSurfaceShape internal constructor(internal val shape: Shape)

@Immutable
class ClickableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val pressedContainerColor: Color,
    internal val pressedContentColor: Color,
    internal val disabledContainerColor: Color,
    internal val disabledContentColor: Color,
)

@Immutable
class ClickableSurfaceScale internal constructor(internal val scale: Float, internal val focusedScale: Float, internal val pressedScale: Float)

@Immutable
class ClickableSurfaceBorder internal constructor(internal val border: Border, internal val focusedBorder: Border, internal val pressedBorder: Border)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    /**
     * The disabled colours are always derived here at 40% of the idle ones; the library's colors()
     * takes them as arguments.
     */
    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.surface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ClickableSurfaceColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor,
        containerColor.copy(alpha = containerColor.alpha * 0.4f), contentColor.copy(alpha = 0.4f),
    )

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        ClickableSurfaceScale(scale, focusedScale, pressedScale)

    fun border(border: Border = Border.None, focusedBorder: Border = Border.None, pressedBorder: Border = focusedBorder) =
        ClickableSurfaceBorder(border, focusedBorder, pressedBorder)
}

private val OK_KEY_CODES = setOf(KEYCODE_DPAD_CENTER, KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER)

/**
 * A focusable surface that is clicked with the D-pad centre or Enter key (held: long-clicked).
 * Focus shows through the focused colours, scale and border; pointer taps are left to the caller.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    // This stub always makes its own interaction source and draws no glow or tonal elevation; the
    // library's Surface takes an interaction source, glow and tonal elevation as arguments.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    var pressed by remember { mutableStateOf(false) }
    // A long click has fired for the key held now, so its release must not click as well.
    var longClicked by remember { mutableStateOf(false) }
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    val pressedNow = pressed && enabled
    val containerColor = when {
        !enabled -> colors.disabledContainerColor
        pressedNow -> colors.pressedContainerColor
        focused -> colors.focusedContainerColor
        else -> colors.containerColor
    }
    val contentColor = when {
        !enabled -> colors.disabledContentColor
        pressedNow -> colors.pressedContentColor
        focused -> colors.focusedContentColor
        else -> colors.contentColor
    }
    // A disabled surface here still draws the pressed or focused border; the library's border set
    // also holds disabled and focused-disabled borders, which this stub lacks.
    val drawnBorder = when {
        pressedNow -> border.pressedBorder
        focused -> border.focusedBorder
        else -> border.border
    }
    // The library's scale set also has disabled and focused-disabled scales; here a disabled
    // surface simply keeps scale.scale.
    val targetScale = when {
        pressedNow -> scale.pressedScale
        focused && enabled -> scale.focusedScale
        else -> scale.scale
    }
    val animatedScale by animateFloatAsState(targetScale, label = "surfaceScale")
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = animatedScale; scaleY = animatedScale }
            .semantics {
                role = Role.Button
                onClick { currentOnClick(); true }
                currentOnLongClick?.let { long -> onLongClick { long(); true } }
                if (!enabled) disabled()
            }
            .onKeyEvent { event ->
                if (!enabled || event.nativeKeyEvent.keyCode !in OK_KEY_CODES) return@onKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        if (event.nativeKeyEvent.repeatCount == 0) {
                            pressed = true
                            longClicked = false
                        } else if (pressed && !longClicked) {
                            currentOnLongClick?.let { long ->
                                longClicked = true
                                pressed = false
                                long()
                            }
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        val click = pressed && !longClicked
                        pressed = false
                        longClicked = false
                        if (click) currentOnClick()
                        true
                    }
                    else -> false
                }
            }
            .focusable(interactionSource = interactionSource)
            .background(containerColor, shape.shape)
            .border(drawnBorder.border, drawnBorder.shape)
            .clip(shape.shape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}
