/*
 * Draws the on-screen controls for video playback: a VOD overlay built from a PlaybackUi snapshot,
 * and a live-TV strip built from a channel, its current programme and a play position. No state is
 * kept here. Every value and callback comes from the caller. Focus is shown by comparing a
 * PlaybackSlot or LiveSlot passed in against each button, so the caller moves the highlight. Both
 * overlays share the IconTap glyph button with its focus ring. liveSlots returns LiveSlot entries
 * in enum order. It drops LIVE unless behindLive and drops PIP unless pip. Those are the
 * conditions under which LiveControls draws its LIVE button and, when pip matches onPip != null,
 * its PiP button.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** The slots a live overlay offers — PIP only when the window can shrink,
 *  LIVE only while behind the edge. */
internal fun liveSlots(behindLive: Boolean, pip: Boolean): List<LiveSlot> =
    LiveSlot.entries.filter {
        // Keeps every entry except LIVE when not behind live and PIP when pip is false. For
        // example, behindLive = false and pip = true gives every entry but LIVE.
        !(it == LiveSlot.LIVE && !behindLive) && !(it == LiveSlot.PIP && !pip)
    }

/** VOD controls: a centre glyph, a skip flash and a bottom bar with title,
 *  scrubber and buttons that fades in while [showing] or paused. */
@Composable
fun BoxScope.PlaybackControls(
    ui: PlaybackUi,
    showing: Boolean,
    onToggle: () -> Unit,
    onSeek: (Long) -> Unit,
    onSeekTo: (Long) -> Unit,
    onOptions: () -> Unit,
    onClose: () -> Unit,
    onCaptions: () -> Unit = onOptions,
    captionsOn: Boolean = false,
    focused: PlaybackSlot? = null,
) {
    // The one centre glyph. Buffering wins over the paused cue.
    if (showing || !ui.playing || ui.buffering) Box(Modifier.align(Alignment.Center)) {
        // Branch order matters. Buffering while playing shows the ring even if a slot is focused,
        // but buffering while paused falls through to the focus and paused checks. If no branch
        // matches, the Box is composed empty.
        when {
            ui.buffering && ui.playing -> LoadingRing()
            // A focused slot owns the cue instead, so the centre stays empty.
            focused != null -> Unit
            // Shows refresh once ended (even if still flagged playing), otherwise play. A tap
            // calls onToggle either way, and the caller decides what a replay means.
            !ui.playing || ui.ended -> RoundButton(if (ui.ended) AppIcons.refresh else AppIcons.play, 76.dp, onClick = onToggle)
        }
    }

    // Skip flash — how far the last seek jumped.
    if (ui.skipped != 0L) Box(
        Modifier.align(if (ui.skipped < 0) Alignment.CenterStart else Alignment.CenterEnd).padding(horizontal = 80.dp),
    ) {
        // The sign is chosen apart from the magnitude, which is whole seconds truncated by integer
        // division. For example, skipped = -10500 gives "−10 s" on the left, and 30000 gives "+30
        // s" on the right.
        Text(
            (if (ui.skipped < 0) "−" else "+") + "${abs(ui.skipped) / 1000} s",
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0x99000000))
                .padding(horizontal = 18.dp, vertical = 8.dp),
        )
    }

    // The bar stays up while paused even when showing is false. Buffering alone does not bring it
    // in.
    AnimatedVisibility(
        visible = showing || !ui.playing, modifier = Modifier.align(Alignment.BottomCenter),
        enter = fadeIn(), exit = fadeOut(),
    ) {
        // The gradient runs from clear to nearly opaque black, and the 48 dp top padding leaves
        // room for that fade above the title.
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0x99000000), Color(0xE6000000))))
                .padding(start = 32.dp, top = 48.dp, end = 32.dp, bottom = 14.dp),
        ) {
            // Title line.
            val touch = LocalInputModeManager.current.inputMode == InputMode.Touch
            // The title is held to one line and cut with an ellipsis.
            Text(
                ui.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The subtitle line is drawn only when non-null, so the bar is shorter without it.
            ui.subtitle?.let {
                Text(
                    it, color = Palette.textDim, fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 1.dp),
                )
            }

            Spacer(Modifier.height(10.dp))
            // Elapsed clock, scrubber, remaining time.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed 64 dp widths on both clocks keep the scrubber the same width as the
                // digits change.
                Text(formatClock(ui.position), color = Color.White, fontSize = 12.sp, modifier = Modifier.width(64.dp))
                Box(Modifier.weight(1f)) { Scrubber(ui, onSeekTo) }
                // Remaining time is clamped at zero, so a position past the end never shows a
                // negative time. It is blank when the duration is unknown (≤ 0). For example,
                // duration 600000 and position 450000 give "−" + formatClock(150000).
                Text(
                    if (ui.duration > 0) "−" + formatClock((ui.duration - ui.position).coerceAtLeast(0)) else "",
                    color = Palette.textDim, fontSize = 12.sp, modifier = Modifier.width(64.dp), textAlign = TextAlign.End,
                )
            }

            Spacer(Modifier.height(6.dp))
            // The legend, the transport row and the extra buttons are overlaid in one Box and
            // placed by alignment at start, centre and end.
            Box(Modifier.fillMaxWidth()) {
                // One-line d-pad legend at left (TV) — keys, not buttons;
                // it follows the focus.
                if (!touch)
                    // The legend is drawn only when the input mode is not touch. Its text switches
                    // on whether any slot is focused.
                    Text(
                        if (focused != null) "◀ ▶ choose · OK select · ▲ back" else "OK pause · ◀ ▶ skip · ▼ buttons",
                        color = Palette.textDim, fontSize = 11.sp, maxLines = 1,
                        modifier = Modifier.align(Alignment.CenterStart),
                    )
                Row(
                    Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onSeek takes a relative offset in milliseconds: −10000 here and +30000 on
                    // forward. The scrubber uses onSeekTo for absolute positions instead.
                    IconTap(
                        AppIcons.rewind, 26.dp, "10", focused = focused == PlaybackSlot.REWIND,
                        onClick = { onSeek(-10_000) },
                    )
                    // The glyph shows the action a press would take. Ended wins over playing, so a
                    // finished track shows refresh even while flagged playing.
                    IconTap(
                        if (ui.ended) AppIcons.refresh else if (ui.playing) AppIcons.pause else AppIcons.play,
                        38.dp, focused = focused == PlaybackSlot.PLAY, onClick = onToggle,
                    )
                    IconTap(
                        AppIcons.forward, 26.dp, "30", focused = focused == PlaybackSlot.FORWARD,
                        onClick = { onSeek(30_000) },
                    )
                }
                // Captions and options sit at the right edge. The captions glyph carries the
                // accent mark while captionsOn.
                Row(
                    Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Captions on shows as a mark under the glyph.
                    IconTap(
                        AppIcons.captions, 22.dp, marked = captionsOn,
                        focused = focused == PlaybackSlot.CAPTIONS, onClick = onCaptions,
                    )
                    // The options button calls onOptions, which is also onCaptions' default when
                    // no captions callback is given.
                    IconTap(
                        AppIcons.more, 22.dp, focused = focused == PlaybackSlot.OPTIONS,
                        onClick = onOptions,
                    )
                }
            }
        }
    }
}

/**
 * Draws a three-layer track with a knob and turns taps into absolute seeks. Played and buffered
 * fractions are clamped into 0..1.
 */
@Composable
private fun Scrubber(ui: PlaybackUi, onSeek: (Long) -> Unit) {
    // total is at least 1, so the divisions below never divide by zero. Both fractions are 0 when
    // the duration is unknown. For example, position 30000 and duration 120000 give frac 0.25. A
    // buffered value past the duration clamps to 1.
    val total = ui.duration.coerceAtLeast(1)
    val frac = if (ui.duration > 0) (ui.position.toFloat() / total).coerceIn(0f, 1f) else 0f
    val bufferFrac = if (ui.duration > 0) (ui.buffered.toFloat() / total).coerceIn(0f, 1f) else 0f
    // A tap seeks to the touched fraction of the track.
    val seek = remember(ui, onSeek) {
        { f: Float -> if (ui.duration > 0) onSeek((f * ui.duration).toLong()) }
    }
    // seek is remembered against ui and onSeek, so it is rebuilt whenever either changes. A
    // fraction of 0.5 on a 120000 ms track calls onSeek(60000). With no duration, it does nothing.
    BoxWithConstraints(Modifier.fillMaxWidth().height(18.dp).tapAt(seek), contentAlignment = Alignment.CenterStart) {
        val trackW = maxWidth
        // The full-width faint track is drawn first.
        Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x40FFFFFF)))
        // The buffered bar is drawn next, and the played bar after it, so played covers buffered
        // where they overlap.
        Box(Modifier.fillMaxWidth(bufferFrac).height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x66FFFFFF)))
        Box(Modifier.fillMaxWidth(frac).height(3.dp).clip(RoundedCornerShape(2.dp)).background(Palette.accent))
        if (ui.duration > 0) {
            // The knob travels trackW − knob, so it stays inside the track at frac 1.
            val knob = 11.dp
            // With a 300 dp track and frac 0.5, the knob sits at (300 − 11) × 0.5 = 144.5 dp. It
            // is hidden while the duration is unknown.
            Box(Modifier.offset(x = (trackW - knob) * frac).size(knob).clip(CircleShape).background(Color.White))
        }
    }
}

/** Bare glyph with a bigger hit target; focus draws a ring around it.
 *  [marked] adds a small accent mark under the glyph, [label] a caption. */
@Composable
fun IconTap(
    icon: ImageVector,
    size: Dp,
    label: String? = null,
    marked: Boolean = false,
    focused: Boolean = false,
    onClick: () -> Unit,
) {
    // The unfocused state keeps a 2 dp transparent border, so focusing changes colour but not
    // size. tap is applied before the 8 dp padding, so the padding counts as part of the hit area.
    Box(
        Modifier.clip(CircleShape)
            .background(if (focused) Color(0x33FFFFFF) else Color.Transparent)
            .border(2.dp, if (focused) Color.White else Color.Transparent, CircleShape)
            .tap(onClick = onClick).padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Optional caption under the glyph, e.g. the seek distance.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The glyph is drawn white at the given size. Any mark and label stack beneath it.
            AppIcon(icon, Color.White, size)
            // The mark is 60% of the glyph size. For example, a 22 dp glyph gets a 13.2 dp bar.
            if (marked) Box(
                Modifier.padding(top = 2.dp).size(width = size * 0.6f, height = 2.dp)
                    .clip(RoundedCornerShape(1.dp)).background(Palette.accent),
            )
            if (label != null)
                // The label is small, dimmed text such as the skip seconds or "LIVE".
                Text(label, color = Color(0xCCFFFFFF), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Solid round button — the centre play/replay glyph. */
@Composable
fun RoundButton(icon: ImageVector, size: Dp, selected: Boolean = false, onClick: () -> Unit) {
    // A fixed-size circle with a translucent fill. The icon is 42% of the size, so a 76 dp button
    // holds an icon of about 31.9 dp.
    Box(
        Modifier.size(size).clip(CircleShape).background(Color(0x80000000))
            .border(1.dp, Color(0x40FFFFFF), CircleShape)
            .tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, Color.White, size * 0.42f) }
}

/**
 * A spinner shown while buffering during play: a 72 dp dark disc with a rotating white arc.
 */
@Composable
private fun LoadingRing() {
    Box(Modifier.size(72.dp).clip(CircleShape).background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        // The angle runs 0 to 360 linearly every 900 ms and restarts. The linear easing keeps the
        // speed even across the wrap.
        val spin by rememberInfiniteTransition(label = "spin").animateFloat(
            0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "angle",
        )
        Canvas(Modifier.size(40.dp)) {
            // The arc starts at the current angle and sweeps 270°, so a 90° gap appears to rotate.
            drawArc(
                Color.White, startAngle = spin, sweepAngle = 270f, useCenter = false,
                style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

/** Live strip: programme title, progress through the programme and the live buttons. */
@Composable
fun BoxScope.LiveControls(
    channel: ChannelEntity,
    program: ProgramEntity?,
    position: Long,
    timeFormat: (Long) -> String,
    favorite: Boolean,
    recording: Boolean,
    paused: Boolean,
    behindLive: Boolean,
    onPause: () -> Unit,
    onLive: () -> Unit,
    onRecord: () -> Unit,
    onFavorite: () -> Unit,
    onOptions: () -> Unit,
    onPip: (() -> Unit)?,
    onMultiView: () -> Unit,
    onCaptions: () -> Unit,
    captionsOn: Boolean,
    slot: LiveSlot? = null,
) {
    // tap is applied before padding, so the empty handler covers the whole padded strip, gradient
    // included.
    Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0x99000000), Color(0xE6000000))))
            .tap { }  // swallows taps on the strip
            .padding(start = 32.dp, top = 48.dp, end = 32.dp, bottom = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Falls back to the channel name when no programme is known.
                Text(
                    program?.title ?: channel.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The channel number and name are shown on one dimmed line.
                Text(
                    "${channel.number}  ${channel.name}", color = Palette.textDim, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The programme start time, or an empty string when there is no programme. The stop
            // time on the right follows the same rule.
            Text(program?.let { timeFormat(it.start) }.orEmpty(), color = Color.White, fontSize = 12.sp,
                modifier = Modifier.width(72.dp))
            Box(Modifier.weight(1f).height(18.dp), contentAlignment = Alignment.CenterStart) {
                Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x40FFFFFF)))
                // Progress is (position − start) / (stop − start), clamped to 0..1. A zero-length
                // programme divides by 1, not 0. For example, a 20:00–21:00 programme at 20:15
                // gives 0.25. A position before the start clamps to 0.
                Box(Modifier.fillMaxWidth(
                    if (program != null) ((position - program.start).toFloat() / (program.stop - program.start).coerceAtLeast(1)).coerceIn(0f, 1f) else 0f,
                ).height(3.dp).clip(RoundedCornerShape(2.dp)).background(Palette.accent))
            }
            Text(program?.let { timeFormat(it.stop) }.orEmpty(), color = Palette.textDim, fontSize = 12.sp,
                modifier = Modifier.width(72.dp), textAlign = TextAlign.End)
        }
        Spacer(Modifier.height(6.dp))
        // Button row: favourite at left, record / pause / live in the centre,
        // captions, multi-view, PiP and options at right.
        Box(Modifier.fillMaxWidth()) {
            Row(
                Modifier.align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A filled star in the favourite colour when favorite, otherwise an outlined white
                // star.
                IconTapTint(
                    if (favorite) AppIcons.star else AppIcons.starOutline,
                    if (favorite) Palette.favorite else Color.White, onFavorite,
                    focused = slot == LiveSlot.FAVORITE,
                )
            }
            Row(
                Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The glyph flips from record to stop while recording. The tint stays the
                // recording colour either way, at 24 dp rather than the 22 dp default.
                IconTapTint(
                    if (recording) AppIcons.stop else AppIcons.record, Palette.recording, onRecord, 24.dp,
                    focused = slot == LiveSlot.RECORD,
                )
                // Play while paused, pause otherwise. Both call onPause, and the caller toggles.
                IconTap(
                    if (paused) AppIcons.play else AppIcons.pause, 38.dp,
                    focused = slot == LiveSlot.PAUSE, onClick = onPause,
                )
                // When at the live edge, a 38 dp Spacer stands in for the LIVE button, so the
                // centred row keeps part of that width.
                if (behindLive)
                    // Jump to the live edge.
                    IconTap(
                        AppIcons.forward, 26.dp, "LIVE",
                        focused = slot == LiveSlot.LIVE, onClick = onLive,
                    )
                else
                    Spacer(Modifier.width(38.dp))
            }
            Row(
                Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconTap(
                    AppIcons.captions, 22.dp, marked = captionsOn,
                    focused = slot == LiveSlot.CAPTIONS, onClick = onCaptions,
                )
                IconTap(
                    AppIcons.grid, 22.dp, focused = slot == LiveSlot.MULTIVIEW,
                    onClick = onMultiView,
                )
                // The PiP button appears only when a callback exists. The null check smart-casts
                // onPip so it can be passed as onClick.
                if (onPip != null)
                    IconTap(
                        AppIcons.pip, 22.dp, focused = slot == LiveSlot.PIP, onClick = onPip,
                    )
                IconTap(
                    AppIcons.more, 22.dp, focused = slot == LiveSlot.OPTIONS, onClick = onOptions,
                )
            }
        }
    }
}

/**
 * Uses the same focus fill, ring and 8 dp padded hit area as IconTap, but takes a glyph tint and
 * has no label or mark.
 */
@Composable
private fun IconTapTint(
    vector: ImageVector,
    tint: Color,
    onClick: () -> Unit,
    size: Dp = 22.dp,
    focused: Boolean = false,
) {
    Box(
        Modifier.clip(CircleShape)
            .background(if (focused) Color(0x33FFFFFF) else Color.Transparent)
            .border(2.dp, if (focused) Color.White else Color.Transparent, CircleShape)
            .tap(onClick = onClick).padding(8.dp),
        contentAlignment = Alignment.Center,
    ) { AppIcon(vector, tint, size) }
}
