/*
 * Draws the TV programme guide: a top strip with details of the focused programme, a time ruler,
 * and a scrolling list of channel rows whose programme cells are placed in proportion to a time
 * window of GUIDE_SPAN starting at guideStart. GuideScreen takes the focused row and focus time
 * from GuideState, looks up each channel's programmes by its epgId, and hands per-row data and
 * wrapped callbacks to GuideRow, which draws one ProgramCell per visible programme. Sizes come
 * from guideMetrics, chosen by screen height, and the recording and lock markers come from the two
 * composition locals, whose empty-set defaults apply when no provider sets them. The screen does
 * not move the window or the focus itself; swipes, taps and the ruler clock only report through
 * callbacks.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.tv.material3.Text
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity
import kotlin.math.max
import kotlin.math.min

/** Ids of the channels being recorded now; rows mark them with a red dot. */
val LocalRecordingChannels = compositionLocalOf { emptySet<String>() }

/** Ids of the locked channels; rows mark them with a lock. */
val LocalLockedChannels = compositionLocalOf { emptySet<String>() }

/**
 * Chooses between two fixed size sets by screen height in dp: any height below 480 gets the
 * compact set, with a shorter top strip, narrower channel column and lower rows. Both GuideScreen
 * and GuideRow call it, so the same configuration gives the same sizes everywhere.
 */
@Composable
fun guideMetrics(): GuideMetrics {
    val configuration = LocalConfiguration.current
    return if (configuration.screenHeightDp < 480) {
        GuideMetrics(
            previewHeight = 160.dp,
            previewWidth = 99.dp,
            previewPadding = 8.dp,
            channelColumn = 150.dp,
            rowHeight = 36.dp,
            compact = true,
        )
    } else {
        GuideMetrics(
            previewHeight = 212.dp,
            previewWidth = 135.dp,
            previewPadding = 14.dp,
            channelColumn = 190.dp,
            rowHeight = 40.dp,
            compact = false,
        )
    }
}

@Composable
fun GuideScreen(
    state: GuideState,
    channels: List<ChannelEntity>,
    programs: Map<String, List<ProgramEntity>>,
    filterLabel: String,
    guideStart: Long,
    now: Long,
    playingId: String?,
    favorites: Set<String>,
    recordingKeys: Set<String>,
    canCatchUp: (ChannelEntity, ProgramEntity) -> Boolean,
    timeFormat: (Long) -> String,
    onTune: (ChannelEntity) -> Unit,
    onProgram: (ChannelEntity, ProgramEntity) -> Unit,
    onMenu: (ChannelEntity, ProgramEntity?) -> Unit,
    onGroups: () -> Unit,
    onShift: (Long) -> Unit,
    onNow: () -> Unit,
    onClose: () -> Unit,
) {
    // Sizes are read once here for the top strip, the preview reserve and the ruler's channel
    // column, which must match the channel column width used by every GuideRow.
    val guideMetrics = guideMetrics()

    // Rerun whenever the focused row or the channel count changes; scrolling to two rows above the
    // focus keeps a little context above the highlighted row, and max clamps rows 0 and 1 to the
    // top of the list.
    LaunchedEffect(state.row, channels.size) {
        // Skipping an empty list avoids asking the list state to scroll to an item that does not
        // exist.
        if (channels.isNotEmpty()) {
            state.listState.scrollToItem(max(state.row - 2, 0))
        }
    }

    // getOrNull gives null for an empty list or a row index past the end, which selects the "No
    // channels" text below.
    val channel = channels.getOrNull(state.row)
    val program = state.programAt(channel, programs)
    val density = LocalDensity.current
    // Converted to pixels here because drag amounts are reported in pixels; drags shorter than
    // 60dp in either direction change nothing.
    val swipeThreshold = with(density) { 60.dp.toPx() }

    Column(modifier = Modifier.fillMaxSize()) {
        // top strip: programme details + preview area
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(guideMetrics.topHeight),
        ) {
            // Text column takes all width left over by the preview reserve on the right.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(Palette.background)
                    .padding(start = 28.dp, top = 20.dp, end = 16.dp),
            ) {
                if (program != null) {
                    // A programme counts as recorded when its key, made from the channel id and
                    // the programme start, is in recordingKeys; the same key is built for each
                    // cell in GuideRow.
                    val isRecording = channel != null &&
                        recordingKeys.contains(TvViewModel.recordingKey(channel.id, program.start))
                    Text(
                        text = (if (isRecording) "● " else "") + program.title,
                        color = Palette.text,
                        fontSize = if (guideMetrics.compact) 16.sp else 20.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Shows the programme's time range and the channel name; orEmpty leaves the
                    // name blank when no channel is selected.
                    Text(
                        text = "${timeFormat(program.start)} – ${timeFormat(program.stop)}" +
                            "  ·  ${channel?.name.orEmpty()}",
                        color = Palette.accent,
                        fontSize = 14.sp,
                    )
                    // The catch-up hint needs the programme to have ended (stop at or before now)
                    // and canCatchUp to agree; a programme still running never shows it.
                    if (channel != null && program.stop <= now && canCatchUp(channel, program)) {
                        Text(
                            text = "↺ Catch-up available – press OK to watch",
                            color = Palette.text,
                            fontSize = 13.sp,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // A missing description becomes empty text, so the layout keeps its spacing.
                    Text(
                        text = program.description.orEmpty(),
                        color = Palette.textDim,
                        fontSize = 14.sp,
                        maxLines = 5,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else if (channel != null) {
                    // Fallback when the channel exists but programAt found nothing for it.
                    Text(
                        text = channel.name,
                        color = Palette.text,
                        fontSize = if (guideMetrics.compact) 16.sp else 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "No programme information",
                        color = Palette.textDim,
                        fontSize = 14.sp,
                    )
                } else {
                    // Reached only when no channel sits at state.row, as with an empty group.
                    Text(
                        text = "No channels in this group",
                        color = Palette.textDim,
                        fontSize = 18.sp,
                    )
                }
            }
            // reserves the space for the preview; tapping it closes the guide
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(guideMetrics.previewWidth + guideMetrics.previewPadding * 2)
                    .tap { onClose() },
            )
        }

        // time ruler
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .background(Palette.background),
        ) {
            // Matches the channel column width so the ruler's time scale lines up with the
            // programme cells below; tapping the clock calls onNow.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(guideMetrics.channelColumn)
                    .tap { onNow() }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the current time, not a time from the guide window.
                Text(
                    text = timeFormat(now),
                    color = Palette.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            // maxWidth here is the width of the time area, the same span the programme cells
            // divide up, so a fraction of GUIDE_SPAN maps to the same x in both.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // "now" marker on the ruler
                if (now >= guideStart && now < guideStart + GUIDE_SPAN) {
                    // Position is the elapsed share of the window times the width: a now halfway
                    // through the span lands at half of maxWidth. The 1dp shift below roughly
                    // centres the 3dp bar on that point.
                    val offset = ((now - guideStart) / GUIDE_SPAN.toFloat()) * maxWidth
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .offset(x = offset - 1.dp)
                            .width(3.dp)
                            .height(10.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Palette.accent),
                    )
                }
                // labels every 30 minutes
                for (i in 0 until 4) {
                    // Four labels at 0, 1, 2 and 3 steps after guideStart; each sits at its share
                    // of the span plus a 6dp inset so the text does not touch the tick position.
                    val labelMs = guideStart + i * GUIDE_STEP
                    Text(
                        text = timeFormat(labelMs),
                        color = Palette.textDim,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .offset(x = ((labelMs - guideStart) / GUIDE_SPAN.toFloat()) * maxWidth + 6.dp),
                    )
                }
            }
        }

        // programme rows; horizontal swipes shift the guide by 30 minutes
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.background)
                .pointerInput(Unit) {
                    // dragX sums the movement of one gesture and is reset at each drag start, so
                    // the decision in onDragEnd sees only the latest swipe.
                    var dragX = 0f
                    // A right swipe (positive total) moves the window back one GUIDE_STEP and a
                    // left swipe moves it forward, like dragging the timeline; consuming each
                    // change keeps the movement from also reaching other pointer handlers for that
                    // drag.
                    detectHorizontalDragGestures(
                        onDragStart = { dragX = 0f },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            dragX += amount
                        },
                        onDragEnd = {
                            if (dragX > swipeThreshold) onShift(-GUIDE_STEP)
                            else if (dragX < -swipeThreshold) onShift(GUIDE_STEP)
                        },
                    )
                },
            state = state.listState,
        ) {
            // Keys on channel id so rows keep their identity when the list changes; LazyColumn
            // requires these keys to be unique, so two channels with the same id would fail here.
            // Channels without an epgId get an empty programme list.
            itemsIndexed(channels, key = { _, ch -> ch.id }) { index, rowChannel ->
                GuideRow(
                    channel = rowChannel,
                    programs = rowChannel.epgId?.let { programs[it] }.orEmpty(),
                    isSelectedRow = index == state.row,
                    selectedTime = state.focusTime,
                    guideStart = guideStart,
                    now = now,
                    isPlaying = rowChannel.id == playingId,
                    isFavorite = favorites.contains(rowChannel.id),
                    recordingKeys = recordingKeys,
                    canCatchUp = { program -> canCatchUp(rowChannel, program) },
                    onTune = { onTune(rowChannel) },
                    onProgram = { onProgram(rowChannel, it) },
                    onMenu = { onMenu(rowChannel, it) },
                )
            }
        }
    }
}

/**
 * Draws one channel's row: a fixed-width channel cell, then the programmes overlapping the guide
 * window placed by time share. Programmes are clipped to the window, so a cell never extends past
 * either edge.
 */
@Composable
internal fun GuideRow(
    channel: ChannelEntity,
    programs: List<ProgramEntity>,
    isSelectedRow: Boolean,
    selectedTime: Long,
    guideStart: Long,
    now: Long,
    isPlaying: Boolean,
    isFavorite: Boolean,
    recordingKeys: Set<String>,
    canCatchUp: (ProgramEntity) -> Boolean,
    onTune: () -> Unit,
    onProgram: (ProgramEntity) -> Unit,
    onMenu: (ProgramEntity?) -> Unit,
) {
    // Called per row; it reads the same configuration as GuideScreen and so returns the same
    // sizes.
    val guideMetrics = guideMetrics()
    // The window is half-open: a programme ending exactly at guideStart or starting exactly at
    // guideEnd is outside it.
    val guideEnd = guideStart + GUIDE_SPAN
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(guideMetrics.rowHeight)
            .padding(vertical = 2.dp),
    ) {
        // channel cell
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .width(guideMetrics.channelColumn)
                .padding(start = 6.dp, end = 3.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (isSelectedRow) Palette.surfaceLive else Palette.surface)
                .tap({ onMenu(null) }, onTune)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 34dp number column keeps logos aligned across rows whatever the digit count.
            Text(
                text = channel.number.toString(),
                color = Palette.textDim,
                fontSize = 13.sp,
                modifier = Modifier.width(34.dp),
            )
            ChannelLogo(channel.logoUrl, channel.name, Modifier.size(44.dp, 26.dp))
            Spacer(Modifier.width(8.dp))
            // Name takes the remaining width and is cut with an ellipsis so the markers after it
            // stay visible.
            Text(
                text = (if (isPlaying) "▶ " else "") + channel.name + (if (isFavorite) " ★" else ""),
                color = Palette.text,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Channel-level recording dot, driven by the composition local, separate from the
            // per-programme recording keys.
            if (LocalRecordingChannels.current.contains(channel.id)) {
                Spacer(Modifier.width(5.dp))
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(Palette.recording),
                )
            }
            if (channel.id in LocalLockedChannels.current) {
                Spacer(Modifier.width(4.dp))
                AppIcon(AppIcons.lock, Palette.textDim, 12.dp)
            }
        }

        // programme cells
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            // A programme is kept when it overlaps the window at all; programmes that only partly
            // overlap are clipped below.
            val visible = programs.filter { it.stop > guideStart && it.start < guideEnd }
            if (visible.isEmpty()) {
                // nothing scheduled inside the visible time span
                val hasRecording = LocalRecordingChannels.current.contains(channel.id)
                // When the window contains now, the placeholder shows how much of the window has
                // elapsed; max with 1 keeps the division defined if the span were zero or
                // negative.
                val live = now >= guideStart && now < guideEnd
                val progress = if (live) {
                    ((now - guideStart).toFloat() / max(guideEnd - guideStart, 1L)).coerceIn(0f, 1f)
                } else {
                    0f
                }
                // The placeholder fills the whole time area and uses the same tap actions as the
                // channel cell.
                ProgramCell(
                    title = if (hasRecording) "Recording" else "No information",
                    modifier = Modifier
                        .fillMaxSize()
                        .tap({ onMenu(null) }, onTune),
                    selected = isSelectedRow,
                    live = live,
                    recording = hasRecording,
                    catchUp = false,
                    progress = progress,
                )
            } else {
                // Each cell gets its own width and offset inside the same Box, so the cells do not
                // push one another and gaps between programmes stay empty.
                visible.forEach { program ->
                    val start = max(program.start, guideStart)
                    val end = min(program.stop, guideEnd)
                    // A "‹ " prefix marks a programme that began before the window, since its real
                    // start is cut off.
                    val beforeGuide = program.start < guideStart
                    val label = (if (beforeGuide) "‹ " else "") + program.title
                    // Progress is measured across the clipped part only. Example: a programme
                    // running from before guideStart to guideStart plus a quarter of the span,
                    // with now one eighth of the span past guideStart, gives start = guideStart
                    // and a bar of 0.5.
                    val progress = if (program.start <= now && now < program.stop) {
                        ((now - start) / max(end - start, 1L).toFloat()).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    // GuideScreen passes the focus time as selectedTime, so on the selected row
                    // the highlighted cell is the one under the focus.
                    val selected = isSelectedRow && selectedTime >= program.start && selectedTime < program.stop
                    // Width is the clipped duration's share of maxWidth and the offset is the
                    // clipped start's share; a programme covering the first half of the window
                    // gets width maxWidth/2 and offset 0.
                    ProgramCell(
                        title = label,
                        modifier = Modifier
                            .fillMaxHeight()
                            .width(maxWidth * ((end - start) / GUIDE_SPAN.toFloat()))
                            .offset(x = maxWidth * ((start - guideStart) / GUIDE_SPAN.toFloat()))
                            .tap({ onMenu(program) }, { onProgram(program) }),
                        selected = selected,
                        live = program.start <= now && now < program.stop,
                        recording = recordingKeys.contains(TvViewModel.recordingKey(channel.id, program.start)),
                        catchUp = program.stop <= now && canCatchUp(program),
                        progress = progress,
                    )
                }
            }
        }
    }
}

/**
 * Draws one guide cell: background chosen by selection then liveness, an optional progress bar
 * behind the text, and recording and catch-up markers before the title.
 */
@Composable
private fun ProgramCell(
    title: String,
    modifier: Modifier,
    selected: Boolean,
    live: Boolean,
    recording: Boolean,
    catchUp: Boolean,
    progress: Float = 0f,
) {
    // The 3dp end padding is applied before clipping and background, leaving a gap between
    // neighbouring cells.
    Box(
        modifier = modifier
            .padding(end = 3.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(
                when {
                    // Selection wins over liveness, so a focused live cell shows the accent
                    // colour.
                    selected -> Palette.accent
                    live -> Palette.surfaceLive
                    else -> Palette.surface
                },
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // A zero progress draws no bar; the bar width is the progress fraction of the cell, so
        // 0.25 fills a quarter.
        if (progress > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(progress)
                    .background(Color(if (selected) 0x26FFFFFF else 0x1A3D8BFD)),
            )
        }
        Row(
            modifier = Modifier.padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Recording marker comes before the catch-up marker when both apply.
            if (recording) {
                Text("● ", color = Palette.recording, fontSize = 13.sp)
            }
            if (catchUp) {
                Text("↺ ", color = Palette.textDim, fontSize = 13.sp)
            }
            Text(
                text = title,
                color = Palette.text,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A rounded text button in the live-surface colour that calls onClick on tap.
 */
@Composable
private fun HeaderButton(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        color = Palette.text,
        fontSize = 13.sp,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Palette.surfaceLive)
            .tap { onClick() }
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
}

/**
 * A small rounded button that fills the height of its parent, with callers setting the width
 * through modifier; the label is centred and kept to one line.
 */
@Composable
private fun RulerButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .padding(horizontal = 2.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Palette.surface)
            .tap { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Palette.text,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}
