/*
 * Builds the Compose screens for a TV player's menus: a groups side panel (an icon rail beside a
 * list of section headers and filter rows), a recordings list, a transport overlay for playback, a
 * modal action sheet and a side panel of track and picture options. The caller owns all selection
 * state and passes one integer `selected` index in. Each screen reports taps back as that index or
 * as the chosen item, and never changes its own selection. Lists scroll to the selection through a
 * `LaunchedEffect` keyed on it. The two modal panels request focus on their first control after a
 * short delay. Small helpers turn durations, playback positions and byte counts into the strings
 * these screens show.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import io.github.ixdenor.channelbox.data.RecordingEntity
import io.github.ixdenor.channelbox.player.TrackOption
import java.text.DateFormat
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * One `selected` index covers both the list and the rail. List rows use 0 until rows.size, and
 * rail entries use fixed offsets past that: recordings +1, settings +2, movies +3, shows +4,
 * search +5, live TV +6. Every click hands its index to onSelect, so the caller must decode the
 * same scheme, and a change to an offset here has to be made there too.
 */
@Composable
fun GroupsPanel(
    rows: List<MenuRow>,
    counts: Map<ChannelFilter, Int>,
    active: ChannelFilter,
    selected: Int,
    listState: LazyListState,
    recordingCount: Int,
    movieCount: Int,
    showCount: Int,
    expanded: Boolean = true,
    onSelect: (Int) -> Unit,
) {
    // Keeps the selected row about four rows below the top. For example, selected 10 scrolls to
    // item 6, and selected 2 clamps to item 0. When the selection is on the rail the list is left
    // where it was.
    LaunchedEffect(selected) { if (selected < rows.size) listState.scrollToItem(max(selected - 4, 0)) }
    // Rail entries use the indices just past the rows.
    val settingsIndex = rows.size + 2
    // While the cursor is in the list, `!onRail` gives the Live TV entry a faint highlight, which
    // ties the list to its rail entry.
    val onRail = selected >= rows.size
    Row(
        Modifier.fillMaxHeight()
            .background(Brush.horizontalGradient(
                listOf(Color(0xFC0C1118), Color(0xF50F151D), Color(0xE60F151D))))
            .tap {},  // touch: keeps taps from reaching what is behind the panel
    ) {
        // With `expanded` false no rail is drawn, so rail indices are then reached only if the
        // caller sets them directly.
        if (expanded) {
            // Short screens get a narrower, tighter rail; the rail scrolls if it still doesn't fit.
            val tightItems = LocalConfiguration.current.screenHeightDp < 480
            // The 480 dp threshold must match `compactItem` in RailItem, or the rail width and the
            // item spacing will disagree.
            Column(
                Modifier.fillMaxHeight().width(if (tightItems) 72.dp else 84.dp)
                    .background(Color(0x66000000))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 6.dp, vertical = if (tightItems) 8.dp else 20.dp),
                verticalArrangement = Arrangement.spacedBy(if (tightItems) 0.dp else 4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RailItem("Search", AppIcons.search, selected == rows.size + 5) { onSelect(rows.size + 5) }
                RailItem("Live TV", AppIcons.list, selected == rows.size + 6, highlighted = !onRail) { onSelect(rows.size + 6) }
                // Movies and TV Shows appear only when their count is above zero. Their indices
                // stay at +3 and +4 even when hidden, so no other entry's index shifts.
                if (movieCount > 0) RailItem("Movies", AppIcons.film, selected == rows.size + 3) { onSelect(rows.size + 3) }
                if (showCount > 0) RailItem("TV Shows", AppIcons.tv, selected == rows.size + 4) { onSelect(rows.size + 4) }
                // The count is added to the label only when it is positive, for example
                // "Recordings (3)".
                RailItem(
                    if (recordingCount > 0) "Recordings ($recordingCount)" else "Recordings",
                    AppIcons.record, selected == rows.size + 1,
                ) { onSelect(rows.size + 1) }
                // Settings is the only rail entry whose index is held in a named value.
                RailItem("Settings", AppIcons.settings, selected == settingsIndex) { onSelect(settingsIndex) }
            }
        }
        LazyColumn(
            Modifier.fillMaxHeight().width(290.dp).padding(horizontal = 10.dp),
            state = listState, contentPadding = PaddingValues(vertical = 20.dp),
        ) {
            // Headers and filter rows both report their list position i. The caller looks it up in
            // rows to decide whether to toggle a section or apply a filter. For items, `selected`
            // follows the active filter whatever the cursor is on. A filter missing from counts
            // yields a null count, so no number is shown.
            itemsIndexed(rows) { i, row ->
                when (row) {
                    is MenuRow.Header -> SectionHeader(
                        title = row.label,
                        expanded = row.open, showChevron = row.collapsible,
                        first = i == 0, highlighted = i == selected, onClick = { onSelect(i) },
                    )
                    is MenuRow.Item -> GroupRow(
                        filter = row.filter,
                        count = counts[row.filter],
                        selected = active == row.filter, highlighted = i == selected,
                        indented = row.indented, onClick = { onSelect(i) },
                    )
                }
            }
        }
    }
}

/**
 * There are three looks. Selected gets a stronger fill, the accent ring and a semibold label.
 * Highlighted gets a faint fill with a white icon and label. Otherwise the entry is transparent
 * with grey text.
 */
@Composable
private fun RailItem(
    label: String, icon: ImageVector,
    selected: Boolean, highlighted: Boolean = false, onClick: () -> Unit,
) {
    // Uses the same 480 dp threshold as GroupsPanel, which shrinks the vertical padding, the icon
    // and the gap on short screens.
    val compactItem = LocalConfiguration.current.screenHeightDp < 480
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(when { selected -> Color(0x33FFFFFF); highlighted -> Color(0x14FFFFFF); else -> Color.Transparent })
            // The ring marks the selected entry; `highlighted` only adds a faint fill
            // and brightens icon + label.
            .border(if (selected) 2.dp else 0.dp, if (selected) Palette.accent else Color.Transparent, RoundedCornerShape(10.dp))
            .tap(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = if (compactItem) 5.dp else 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(icon, if (selected || highlighted) Color.White else Color(0xFF9AA6B4),
            if (compactItem) 19.dp else 22.dp)
        Spacer(Modifier.height(if (compactItem) 2.dp else 4.dp))
        Text(
            label,
            color = if (selected || highlighted) Color.White else Color(0xFF9AA6B4),
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
            maxLines = 2,
        )
    }
}

@Composable
internal fun SectionHeader(
    title: String,
    expanded: Boolean,
    showChevron: Boolean,
    first: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    // The first header drops its top gap so the list starts at its content padding. The outer
    // padding comes before clip, so the gap stays outside the rounded fill.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = if (first) 0.dp else 8.dp, bottom = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (highlighted) Color(0x29FFFFFF) else Color.Transparent)
            .border(if (highlighted) 2.dp else 0.dp,
                if (highlighted) Palette.accent else Color.Transparent, RoundedCornerShape(8.dp))
            .tap(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Palette.text,
            fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // The chevron points up when the section is open and down when it is closed. It is drawn
        // only for collapsible headers.
        if (showChevron) {
            AppIcon(if (expanded) AppIcons.up else AppIcons.down,
                if (highlighted) Color.White else Palette.textDim, 18.dp)
        }
    }
}

@Composable
internal fun GroupRow(
    filter: ChannelFilter,
    count: Int?,
    selected: Boolean,
    highlighted: Boolean,
    indented: Boolean,
    onClick: () -> Unit,
) {
    // The indent padding comes before clip and background, so an indented row's fill starts 12 dp
    // in rather than under the indent.
    Row(
        Modifier.padding(start = if (indented) 12.dp else 0.dp)
            .fillMaxWidth().padding(vertical = 1.dp).clip(RoundedCornerShape(8.dp))
            .background(if (highlighted) Color(0x29FFFFFF) else Color.Transparent)
            // Focus gets fill and ring; the active filter is shown by the label colour.
            .border(if (highlighted) 2.dp else 0.dp,
                if (highlighted) Palette.accent else Color.Transparent, RoundedCornerShape(8.dp))
            .tap(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the Favorites filter gets a leading star. It turns gold when the row is the active
        // filter or under the cursor.
        if (filter == ChannelFilter.Favorites) {
            AppIcon(AppIcons.star,
                if (selected || highlighted) Color(0xFFFFD27A) else Palette.textDim, 15.dp)
            Spacer(Modifier.width(8.dp))
        }
        // The active filter is shown here by a blue, semibold label, separately from the cursor
        // ring.
        Text(
            filter.label, Modifier.weight(1f),
            color = if (selected) Color(0xFF8FBBFF) else Palette.text,
            fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // A null count hides the number, while a zero count shows "0".
        if (count != null) {
            Text(count.toString(), Modifier.padding(start = 8.dp), color = Palette.textDim, fontSize = 12.sp)
        }
    }
}

/**
 * Shows recordings in the order given, each with a status glyph, a title, a details line and a
 * trailing status chip. A tap calls onPlay with the row's recording, and a long press or held OK
 * calls onMenu with it. `selected` only drives the row fill and scrolling.
 */
@Composable
fun RecordingsScreen(
    recordings: List<RecordingEntity>,
    selected: Int,
    listState: LazyListState,
    onPlay: (RecordingEntity) -> Unit,
    onMenu: (RecordingEntity) -> Unit,
) {
    // Keeps the selection three rows below the top. For example, selected 8 scrolls to item 5. The
    // scroll is skipped on an empty list, where there is no item to scroll to.
    LaunchedEffect(selected) { if (recordings.isNotEmpty()) listState.scrollToItem(max(selected - 3, 0)) }
    // The formatter is built once and uses the device's default locale, with a medium date and a
    // short time.
    val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    // The hint line wording follows the input mode.
    val touch = LocalInputModeManager.current.inputMode == InputMode.Touch
    // Sums every row's size for the header. A total of 0 leaves out the size part: three
    // recordings totalling 2_500_000_000 bytes read "  3  ·  2.5 GB", while three totalling 0 read
    // "  3".
    val totalBytes = recordings.sumOf { it.sizeBytes }
    Column(
        Modifier.fillMaxSize().background(Palette.background)
            .padding(horizontal = 40.dp, vertical = 24.dp)
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("Recordings", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
            // Summary line: count and total size.
            Text(
                "  ${recordings.size}" +
                    if (totalBytes > 0) "  ·  ${formatSize(totalBytes)}" else "",
                color = Palette.textDim, fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 3.dp),
            )
        }
        Text(
            if (touch) "Tap to play · long-press for options"
            else "OK to play · hold OK for options",
            color = Palette.textDim,
            fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp)
        )
        Spacer(Modifier.height(14.dp))
        // The empty-state text sits above the LazyColumn, which is still composed but has no rows.
        if (recordings.isEmpty()) {
            Text(
                "No recordings yet.\n\nWhile watching, press ● Record on the remote " +
                    "or tap the picture → record.\nIn the guide, choose a programme and Record.",
                color = Palette.textDim, fontSize = 14.sp
            )
        }
        LazyColumn(Modifier.widthIn(max = 900.dp), state = listState, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Keying rows by id keeps each row's state with its recording when the list is
            // reordered or items are removed.
            itemsIndexed(recordings, key = { _, r -> r.id }) { index, r ->
                val rowModifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (index == selected) Palette.accentDeep else Color.Transparent)
                    .tapChoose(onClick = { onPlay(r) }, onChoose = { onMenu(r) })
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(24.dp)) { StatusGlyph(r.status) }
                    // Title over a details line.
                    Column(Modifier.weight(1f)) {
                        Text(r.title, fontWeight = if (index == selected) FontWeight.SemiBold else FontWeight.Normal,
                            color = Palette.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // A size of zero or less is left out of the details line.
                        val size = if (r.sizeBytes > 0) " · ${formatSize(r.sizeBytes)}" else ""
                        // The length comes from stop minus start. A negative difference shows as
                        // "0 min" because formatDuration clamps it.
                        Text("${r.channelName} · ${dateFormat.format(java.util.Date(r.start))}$size · ${formatDuration(r.stop - r.start)}",
                            fontSize = 12.sp, color = Palette.textDim)
                    }
                    // Failed shows a red chip. Done with an error shows Partial. Done without an
                    // error shows the size, coerced to at least 1 byte, which still formats as "✓
                    // 0 KB". Every other status shows an ellipsis.
                    when (r.status) {
                        "failed" -> Chip("Failed", Palette.error)
                        "done" -> if (r.error != null) Chip("Partial", Palette.warning) else
                            Chip("✓ ${formatSize(r.sizeBytes.coerceAtLeast(1L))}", Color(0xFF2E7D32))
                        else -> Text("…", color = Palette.textDim)
                    }
                }
            }
        }
    }
}

/** The little status mark shown on a recording row. */
@Composable
internal fun StatusGlyph(status: String) {
    // Status strings are compared exactly. Anything not listed, including "cancelled", falls back
    // to a dim close icon.
    when (status) {
        "recording" -> Box(Modifier.size(10.dp).clip(CircleShape)
            .background(Palette.recording))
        "scheduled" -> AppIcon(AppIcons.guide, Palette.textDim, 16.dp)
        "done" -> AppIcon(AppIcons.play, Color.White, 14.dp)
        "failed" -> AppIcon(AppIcons.close, Palette.error, 14.dp)
        else -> AppIcon(AppIcons.close, Palette.textDim, 14.dp)
    }
}

@Composable
internal fun Chip(text: String, color: Color) {
    // White semibold text on a rounded pill of the given colour.
    Text(
        text, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(color)
            .padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/**
 * Maps the same status strings to single text symbols. Any unlisted status gets a dash.
 */
private fun statusIcon(status: String) = when (status) {
    "recording" -> "●"; "scheduled" -> "⏰"; "done" -> "▶"; "failed" -> "✕"; else -> "–"
}

/**
 * A finished recording with no error gets an empty label. A failed one shows its error text when
 * present. An unknown status is returned as is.
 */
private fun statusLabel(r: RecordingEntity): String = when (r.status) {
    "recording" -> "Recording now"
    "scheduled" -> "Scheduled"
    "done" -> if (r.error != null) "Partly recorded" else ""
    "failed" -> r.error ?: "Failed"
    "cancelled" -> "Cancelled"
    else -> r.status
}

internal fun formatDuration(ms: Long): String {
    // Integer division drops the seconds, and a negative input clamps to 0. For example, 5_430_000
    // ms is 90 min, shown as "1 h 30 min"; 3_900_000 ms shows as "1 h 05 min"; and 59_999 ms shows
    // as "0 min".
    val totalMinutes = max(ms / 60_000L, 0L)
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    return if (h > 0) "$h h ${m.toString().padStart(2, '0')} min" else "$m min"
}

/** A playback position as m:ss (or h:mm:ss once it crosses the hour). */
internal fun formatClock(ms: Long): String {
    // Whole seconds only, with negatives clamped to 0. For example, 3_725_000 ms is 3725 s, shown
    // as "1:02:05", and 65_000 ms shows as "1:05". Locale.US keeps the digits ASCII whatever the
    // device language.
    val total = max(ms / 1000L, 0L)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s) else "%d:%02d".format(Locale.US, m, s)
}

/** A byte count as GB, MB or KB. */
internal fun formatSize(bytes: Long): String = when {
    // Units are decimal, so 1 GB is 1e9 bytes, not 2^30. For example, 1_500_000_000 bytes shows as
    // "1.5 GB". Because of rounding, 999_999 bytes shows as "1000 KB", since 999.999 formats with
    // no decimals.
    bytes >= 1_000_000_000L -> "%.1f GB".format(Locale.US, bytes / 1e9)
    // Megabytes are whole numbers, so 12_345_678 bytes shows as "12 MB".
    bytes >= 1_000_000L -> "%.0f MB".format(Locale.US, bytes / 1e6)
    else -> "%.0f KB".format(Locale.US, bytes / 1e3)
}

/** Transport bar over a playing recording: seek, skip, play/pause, a clock. */
@Composable
fun BoxScope.PlaybackOverlay(
    title: String,
    positionMs: Long,
    durationMs: Long,
    playing: Boolean,
    onToggle: () -> Unit,
    onSeek: (Long) -> Unit,
    onClose: () -> Unit,
) {
    // Pinned to the bottom of the enclosing Box through BoxScope. The top padding lets the
    // gradient fade in above the title.
    Column(
        Modifier.align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000))))
            .padding(start = 28.dp, end = 28.dp, top = 40.dp, bottom = 20.dp),
    ) {
        Text(title, color = Palette.text, fontSize = 18.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        // The fraction of duration played. With a duration of 0 or less the bar stays empty rather
        // than dividing by zero.
        ProgressBar(
            progress = if (durationMs > 0) positionMs.toFloat() / durationMs else 0f,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The total reads "--:--" until a positive duration is known.
            Text(
                "${formatClock(positionMs)} / " +
                    if (durationMs > 0) formatClock(durationMs) else "--:--",
                Modifier.weight(1f), color = Palette.textDim, fontSize = 14.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onSeek receives a relative offset in milliseconds, not a target position:
                // -10_000 back and 30_000 forward.
                Pill("10 s", icon = AppIcons.rewind) { onSeek(-10_000L) }
                // A single button flips between Pause and Play. Its label and icon follow
                // `playing`, and both states call onToggle.
                Pill(if (playing) "Pause" else "Play", icon = if (playing) AppIcons.pause else AppIcons.play, onClick = onToggle)
                Pill("30 s", icon = AppIcons.forward) { onSeek(30_000L) }
                Pill("Close", icon = AppIcons.close, onClick = onClose)
            }
        }
    }
}

/** A modal action sheet. The first button takes focus. */
@Composable
fun ActionDialog(title: String, message: String?, actions: List<DialogAction>) {
    // Only the first action's button gets this requester. runCatching absorbs the failure from
    // requestFocus when nothing is attached, for example with an empty action list.
    val firstFocus = remember { FocusRequester() }
    // Wait briefly so the first button is attached before requesting focus.
    LaunchedEffect(Unit) { delay(50); runCatching { firstFocus.requestFocus() } }
    // The dimmed scrim fills the screen and centres the sheet, which is capped at 720 dp wide.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 720.dp).clip(RoundedCornerShape(8.dp)).background(Palette.panel)
                .tap {}.padding(24.dp),   // touch: taps inside never reach the scrim
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Palette.text,
                textAlign = TextAlign.Center, maxLines = 2)
            // The message line is left out entirely when null, together with its spacer.
            if (message != null) {
                Spacer(Modifier.height(4.dp))
                Text(message, fontSize = 14.sp, color = Palette.textDim,
                    textAlign = TextAlign.Center, maxLines = 2)
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Buttons are laid out in list order, so the first action is both leftmost and the
                // one that gets initial focus.
                actions.forEachIndexed { index, a ->
                    Button(
                        onClick = a.onClick,
                        modifier = (if (index == 0) Modifier.focusRequester(firstFocus)
                            else Modifier).tap(onClick = a.onClick),
                    ) { Text(a.label) }
                }
            }
        }
    }
}

/** Labels for the picture scale modes. */
internal val SCALE_LABELS = listOf("Fit", "Zoom (fill screen)", "Stretch")

/** Side panel with live-TV actions, subtitles, audio, quality and picture size. */
@Composable
fun OptionsPanel(
    actions: List<DialogAction> = emptyList(),
    quality: List<TrackOption>,
    onQuality: (TrackOption) -> Unit,
    audio: List<TrackOption>,
    subtitles: List<TrackOption>,
    selectedScale: Int,
    onAudio: (TrackOption) -> Unit,
    onSubtitle: (TrackOption) -> Unit,
    onScale: (Int) -> Unit,
) {
    // Rows are composed in a fixed order: live-TV actions, subtitles, audio, quality, then picture
    // size. The first row composed takes the focus requester. Picture size always has three rows,
    // so there is always a row to receive focus.
    val first = remember { FocusRequester() }
    // Wait briefly so the first row is attached before requesting focus.
    LaunchedEffect(Unit) { delay(50); runCatching { first.requestFocus() } }
    Box(
        Modifier.fillMaxSize()
            .background(Brush.horizontalGradient(
                listOf(Color.Transparent, Color(0x66000000)))),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The column scrolls: there are often more rows than fit on screen.
        Column(
            Modifier.fillMaxHeight().width(320.dp)
                .background(Color(0xEB0E131A))
                // Touch: a tap inside the panel must not fall through to the
                // player surface behind it.
                .tap {}
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 20.dp),
        ) {
            Text("Audio & subtitles", color = Palette.text, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 10.dp, bottom = 4.dp))
            // Only the first row built gets the focus requester.
            var focusTaken = false
            // `focusTaken` is a plain local reset on each recomposition. It is not remembered, so
            // the first row built in every pass gets the requester.
            fun Modifier.firstFocus(): Modifier =
                if (!focusTaken) {
                    focusTaken = true
                    focusRequester(first)
                } else this
            // Live-TV actions, when given, come first under their own header.
            if (actions.isNotEmpty()) {
                // The Live TV header and its rows appear only when actions were passed. Those rows
                // never show a check mark.
                Section("Live TV")
                actions.forEach { a ->
                    OptionRow(a.label, selected = false, modifier = Modifier.firstFocus(),
                        onClick = a.onClick)
                }
            }
            // The Subtitles header is always drawn. An empty subtitle list leaves it with no rows
            // beneath.
            Section("Subtitles")
            subtitles.forEach { o ->
                OptionRow(o.label, o.selected, Modifier.firstFocus()) { onSubtitle(o) }
            }
            Section("Audio")
            // Unlike subtitles, an empty audio list shows a hint under its header.
            if (audio.isEmpty()) {
                Text("No audio tracks yet", color = Palette.textDim, fontSize = 13.sp,
                    modifier = Modifier.padding(start = 10.dp))
            }
            audio.forEach { o ->
                OptionRow(o.label, o.selected, Modifier.firstFocus()) { onAudio(o) }
            }
            // Visible whenever there is actually a choice.
            if (quality.size > 1) {
                // Quality is hidden for zero or one options, because then there is nothing to
                // choose.
                Section("Quality")
                quality.forEach { option ->
                    OptionRow(option.label, option.selected, Modifier.firstFocus()) {
                        onQuality(option)
                    }
                }
            }
            Section("Picture size")
            // The index into SCALE_LABELS is what onScale receives and what selectedScale is
            // compared with. A selectedScale outside 0..2 leaves every row unchecked.
            SCALE_LABELS.forEachIndexed { index, label ->
                OptionRow(label, selected = index == selectedScale,
                    modifier = Modifier.firstFocus()) { onScale(index) }
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    // Section titles are drawn uppercase with extra letter spacing, whatever case they are given
    // in.
    Text(title.uppercase(), color = Palette.textDim, fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 10.dp, top = 16.dp, bottom = 4.dp))
}

@Composable
private fun OptionRow(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The tv-material clickable Surface handles DPAD focus for the row.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = if (selected) Color.White else Palette.text,
            focusedContainerColor = Color(0x24FFFFFF),
            focusedContentColor = Color.White,
            pressedContainerColor = Color(0x33FFFFFF),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        modifier = modifier.fillMaxWidth().height(40.dp).tap(onClick = onClick),
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The selected option is marked twice, by a semibold label and by a trailing accent
            // check mark.
            if (selected) Text("✓", color = Palette.accent, fontSize = 14.sp,
                fontWeight = FontWeight.Bold)
        }
    }
}
