/*
 * Supplies tap handling and the touch controls built on it. The tap and tapAt modifiers run a
 * single gesture detector that always calls the latest lambdas. Pill and ControlButton take their
 * clicks through tap. TouchBar arranges ControlButtons in a scrollable strip along the bottom of
 * an enclosing Box. findActivity climbs a context's wrapper chain to reach the hosting Activity.
 */
package io.github.ixdenor.channelbox.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * pointerInput is keyed on Unit, so the detector is never restarted on recomposition, and
 * rememberUpdatedState lets it read the newest callbacks when a gesture ends. Because onLongPress
 * is always passed, a long press never fires onClick, even when onLongClick is null, in which case
 * it does nothing.
 */
internal fun Modifier.tap(onLongClick: (() -> Unit)? = null, onClick: () -> Unit): Modifier = composed {
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    pointerInput(Unit) {
        detectTapGestures(
            onLongPress = { currentOnLongClick?.invoke() },
            onTap = { currentOnClick() },
        )
    }
}

// A tap runs onClick; a long press brings up the choices (onChoose) for the item.
internal fun Modifier.tapChoose(onClick: () -> Unit, onChoose: () -> Unit): Modifier = tap(onChoose, onClick)

// Reports the horizontal position of each tap.
internal fun Modifier.tapAt(onTap: (Float) -> Unit): Modifier = composed {
    // offset.x is in pixels, measured from the left edge of the element this modifier is attached
    // to.
    val currentOnTap by rememberUpdatedState(onTap)
    pointerInput(Unit) {
        detectTapGestures { offset -> currentOnTap(offset.x) }
    }
}

/**
 * Returns the first Activity found by following baseContext, or null once a context that is not a
 * ContextWrapper is reached, for example a context whose chain holds no Activity.
 */
internal fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
internal fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    icon: ImageVector? = null,
    color: Color = Palette.text,
    onClick: () -> Unit,
) {
    // The clip comes before the background so the fill gets rounded corners. The tap comes before
    // the padding so the padded area is also tappable.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Palette.accent else Color(0xE61F2A37))
            .tap(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses color, while the text always uses Palette.text. The spacer appears only
        // when both icon and text are shown, so an icon-only pill has no trailing gap.
        if (icon != null) {
            AppIcon(icon, color, 16.dp)
            if (text.isNotEmpty()) {
                Spacer(Modifier.padding(start = 7.dp))
            }
        }
        if (text.isNotEmpty()) {
            Text(text = text, color = Palette.text, fontSize = 14.sp, maxLines = 1)
        }
    }
}

@Composable
internal fun BoxScope.TouchBar(
    favorite: Boolean,
    recording: Boolean,
    onFavorite: () -> Unit,
    onRecord: () -> Unit,
    onCaptions: () -> Unit,
    paused: Boolean,
    live: Boolean,
    onPause: () -> Unit,
    onLive: () -> Unit,
    onOptions: () -> Unit,
    onMini: (() -> Unit)?,
    onMultiView: () -> Unit,
) {
    // horizontalScroll lets the buttons scroll when they are wider than the screen. spacedBy with
    // CenterHorizontally centres them when they fit. Because tap is placed before the padding, the
    // padded gradient band also absorbs taps.
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB3000000))))
            .tap(onClick = {}) // keeps taps within the control panel from reaching the surface
            .horizontalScroll(rememberScrollState())
            .padding(start = 12.dp, top = 18.dp, end = 12.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // The buttons appear in this fixed order. Live is added only while live is true, and Mini
        // only when onMini is non-null, so the row's length varies.
        ControlButton(if (paused) "Resume" else "Pause", if (paused) AppIcons.play else AppIcons.pause, onClick = onPause)
        if (live) {
            ControlButton("Live", AppIcons.forward, onClick = onLive)
        }
        // Record tints its icon with Palette.recording in both states, and only the label and icon
        // switch.
        ControlButton(if (recording) "Stop" else "Record", if (recording) AppIcons.stop else AppIcons.record, Palette.recording, onRecord)
        ControlButton("Favourite", if (favorite) AppIcons.star else AppIcons.starOutline, if (favorite) Palette.favorite else Color.White, onFavorite)
        ControlButton("Captions", AppIcons.captions, onClick = onCaptions)
        ControlButton("Audio", AppIcons.audio, onClick = onOptions)
        if (onMini != null) {
            ControlButton("Mini", AppIcons.pip, onClick = onMini)
        }
        ControlButton("Multi-view", AppIcons.grid, onClick = onMultiView)
    }
}

@Composable
private fun ControlButton(
    text: String,
    icon: ImageVector,
    color: Color = Color.White,
    onClick: () -> Unit,
) {
    // The tap comes before the padding, so the 4.dp horizontal and 2.dp vertical margins count as
    // part of the hit area around the circle and label.
    Column(
        modifier = Modifier
            .tap(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Color(0x26FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(icon, color, 18.dp)
        }
        Text(
            text = text,
            color = Color(0xE6FFFFFF),
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 3.dp),
            maxLines = 1,
        )
    }
}
