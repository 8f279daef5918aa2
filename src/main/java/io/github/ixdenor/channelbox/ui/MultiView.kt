/*
 * Draws a wall of up to four video tiles from a MultiViewState, picking a layout from state.count:
 * one full-screen tile, two side by side, one beside a stacked pair, or a two-by-two grid.
 * MultiViewScreen owns one hint flag and passes it to every Tile, so the bottom usage hint and
 * each tile's channel label show and fade together. Each Tile reads its focus, player and channel
 * from the state by index and reports taps and long presses back through the callbacks with that
 * index. Changing state.version makes every tile rebuild its PlayerView.
 */
package io.github.ixdenor.channelbox.ui

import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Multi-view wall: up to four channel tiles laid out by count, with a usage hint that
 * fades out a few seconds after each hint token change.
 */
@Composable
fun MultiViewScreen(
    state: MultiViewState,
    onTileTap: (Int) -> Unit,
    onTileLongPress: (Int) -> Unit,
) {
    val v = state.version
    // Picks which of the two hint texts is shown: touch gestures or remote-control keys.
    val touch = LocalInputModeManager.current.inputMode == InputMode.Touch
    // Remembered once per screen and starting true, so the hint and all labels are visible on
    // first display.
    val showHint = remember { mutableStateOf(true) }
    // Keyed on hintToken, so each new token cancels the pending delay and restarts it; the hint
    // then stays for five seconds after the latest change, not the first.
    LaunchedEffect(state.hintToken) {
        showHint.value = true
        delay(5_000)
        showHint.value = false
    }

    Box(Modifier
        .fillMaxSize()
        .background(Color.Black)) {
        // Any count other than 0 to 3 falls to the grid branch, which only draws indexes 0 to 3,
        // so a count above four still shows four tiles.
        when (state.count) {
            0 -> Text("Press Menu (or long-press) to add a channel", color = Palette.textDim,
                fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))

            1 -> Tile(state, onTileTap, onTileLongPress, showHint, 0, Modifier.fillMaxSize())

            2 -> Row(Modifier.fillMaxSize()) {
                Tile(state, onTileTap, onTileLongPress, showHint, 0, Modifier.weight(1f).fillMaxSize())
                Tile(state, onTileTap, onTileLongPress, showHint, 1, Modifier.weight(1f).fillMaxSize())
            }

            // Tile 0 takes the left half at full height, while tiles 1 and 2 split the right half
            // top and bottom.
            3 -> Row(Modifier.fillMaxSize()) {
                Tile(state, onTileTap, onTileLongPress, showHint, 0, Modifier.weight(1f).fillMaxSize())
                Column(Modifier.weight(1f).fillMaxSize()) {
                    Tile(state, onTileTap, onTileLongPress, showHint, 1, Modifier.weight(1f).fillMaxWidth())
                    Tile(state, onTileTap, onTileLongPress, showHint, 2, Modifier.weight(1f).fillMaxWidth())
                }
            }

            else -> Column(Modifier.fillMaxSize()) {
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    Tile(state, onTileTap, onTileLongPress, showHint, 0, Modifier.weight(1f).fillMaxSize())
                    Tile(state, onTileTap, onTileLongPress, showHint, 1, Modifier.weight(1f).fillMaxSize())
                }
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    Tile(state, onTileTap, onTileLongPress, showHint, 2, Modifier.weight(1f).fillMaxSize())
                    Tile(state, onTileTap, onTileLongPress, showHint, 3, Modifier.weight(1f).fillMaxSize())
                }
            }
        }

        // Transient usage hint at the bottom.
        AnimatedVisibility(showHint.value, modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(), exit = fadeOut()) {
            Text(
                if (touch) "Tap: sound from that channel · Long-press: full screen, change, add or remove"
                else "OK: change channel · Hold OK: full screen & more · Menu: add a channel · Back: exit",
                color = Color.White, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(4.dp)).background(Color(0x99000000))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
    }
}

@Composable
private fun Tile(
    state: MultiViewState,
    onTileTap: (Int) -> Unit,
    onTileLongPress: (Int) -> Unit,
    showHint: MutableState<Boolean>,
    index: Int,
    modifier: Modifier,
) {
    val focused = state.focused == index
    // With a single tile, focus needs no marker, so the border and the audio icon below are only
    // drawn when more than one tile is shown.
    val multi = state.count > 1

    // Padding comes before clip and background, leaving a 3 dp black gap between tiles. Unfocused
    // tiles get a zero-width transparent border instead of none.
    val tapped = modifier
        .padding(3.dp)
        .clip(RoundedCornerShape(4.dp))
        .background(Palette.surface)
        .border(
            width = if (focused && multi) 2.dp else 0.dp,
            color = if (focused && multi) Palette.accent else Color.Transparent,
            shape = RoundedCornerShape(4.dp),
        )
        .tap({ onTileLongPress(index) }, { onTileTap(index) })

    Box(tapped) {
        val player = state.player(index)
        // With no player at this index, the tile shows only its surface colour and the label.
        if (player != null) {
            // Recreated whenever the state version changes.
            key(index, state.version) {
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            useController = false
                            // Blocking focus and clicks on the view and its children keeps D-pad
                            // focus and touches on the Compose tile, where the tap modifier
                            // handles them.
                            isFocusable = false
                            isClickable = false
                            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            setShutterBackgroundColor(android.graphics.Color.BLACK)
                            setPlayer(player.exo)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

        // The channel list may be shorter than count. A missing entry gives an empty label rather
        // than an exception.
        val ch = state.channels.getOrNull(index)
        // The focused tile keeps its label after the shared hint fades, while the other tiles hide
        // theirs.
        AnimatedVisibility(visible = showHint.value || focused,
            modifier = Modifier.align(Alignment.TopStart),
            enter = fadeIn(), exit = fadeOut()) {
            Row(
                Modifier.padding(8.dp).clip(RoundedCornerShape(4.dp)).background(Color(0x99000000))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (focused && multi) {
                    AppIcon(AppIcons.audio, Palette.text, 13.dp)
                    Spacer(Modifier.padding(start = 5.dp))
                }
                // For example, channel number 7 named News shows as "7  News", with two spaces;
                // long names are cut to one line with an ellipsis.
                Text(
                    if (ch == null) "" else "${ch.number}  ${ch.name}",
                    color = Palette.text, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
