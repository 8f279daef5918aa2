/*
 * Draws the overlays that sit on top of the TV player: the channel banner, the numeric-zap box,
 * status and toast text, the channel list panel, the REC pill and the timeshift badge. Most are
 * BoxScope extensions that place themselves inside the caller's Box through align, so they stack
 * as siblings over the video. The banner and list rows work from programme lists and a `now`
 * timestamp supplied by the caller, and nowAndNext turns those into the current and following
 * programme. The timeshift badge is the only part that keeps its own state, polling the view model
 * every 500 ms while it is shown.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity
import io.github.ixdenor.channelbox.player.PlayerStatus
import io.github.ixdenor.channelbox.player.StreamInfo
import kotlinx.coroutines.delay

// What's on now (and next) for a channel, given its programmes.
fun nowAndNext(programs: List<ProgramEntity>?, now: Long): Pair<ProgramEntity?, ProgramEntity?> {
    // A null or empty list gives (null, null), so callers with no guide data get the same result
    // as callers with no matching programme.
    if (programs.isNullOrEmpty()) return null to null
    // The current programme is the first one in list order whose half-open range [start, stop)
    // holds now, so a programme ending exactly at now no longer counts as current.
    val cur = programs.firstOrNull { it.start <= now && now < it.stop }
    // Next is searched from the current programme's stop, or from now when nothing is airing, so a
    // gap still finds what starts later. With 10:00–11:00 and 11:00–12:00 and now at 10:30, from
    // is 11:00 and the second programme is next; at 12:30 both come back null.
    val from = cur?.stop ?: now
    val next = programs.firstOrNull { it.start >= from }
    return cur to next
}

// ----------------------------------------------------------------------------
// Channel banner
// ----------------------------------------------------------------------------

@Composable
fun BoxScope.InfoBanner(
    channel: ChannelEntity,
    isFavorite: Boolean,
    programs: List<ProgramEntity>?,
    now: Long,
    timeFormat: (Long) -> String,
    info: StreamInfo? = null,
    captions: List<String> = emptyList(),
    vpn: Boolean = false,
    bottomPadding: Dp = 0.dp,
) {
    // Current and next are worked out once per recomposition, so the banner only moves on when the
    // caller passes a new now.
    val (cur, next) = nowAndNext(programs, now)
    // The gradient runs from transparent at the top to nearly opaque black at the bottom so the
    // text stays readable over video, and bottomPadding is added to the base 18 dp.
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color(0xE6000000), Color(0xF2000000))
                )
            )
            .padding(start = 28.dp, end = 28.dp, top = 36.dp, bottom = 18.dp + bottomPadding)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed 64 dp width keeps the logo at the same x position whether the number has
            // one digit or four.
            Text(
                channel.number.toString(),
                color = Palette.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(64.dp)
            )
            ChannelLogo(channel.logoUrl, channel.name, Modifier.size(80.dp, 45.dp))
            Spacer(Modifier.width(16.dp))

            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        channel.name,
                        color = Palette.text,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (isFavorite) {
                        Text("  ★", color = Palette.favorite, fontSize = 16.sp)
                    }
                    // The weighted spacer takes the remaining width and pushes the clock to the
                    // right edge of the row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        timeFormat(now),
                        color = Palette.textDim,
                        fontSize = 16.sp,
                    )
                }

                Spacer(Modifier.height(4.dp))

                // The time range and progress bar appear only when a programme covers now;
                // otherwise a dim placeholder line takes their place.
                if (cur != null) {
                    Text(
                        "${timeFormat(cur.start)} – ${timeFormat(cur.stop)}   ${cur.title}",
                        color = Palette.text,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    ProgressBar(
                        programProgress(cur.start, cur.stop, now),
                        Modifier.fillMaxWidth()
                    )
                } else {
                    Text(
                        "No programme information",
                        color = Palette.textDim,
                        fontSize = 15.sp,
                    )
                }

                // The next line is independent of cur, so it can show under the placeholder when
                // now falls in a gap.
                if (next != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Next  ${timeFormat(next.start)}   ${next.title}",
                        color = Palette.textDim,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Stream badges — tech specs, subtitle languages and VPN.
                val techBadges = listOfNotNull(info?.video, info?.audio, info?.bitrate)
                // listOfNotNull drops whichever of video, audio and bitrate are null, and the
                // badge row with its spacer is left out entirely when there is nothing to show.
                if (techBadges.isNotEmpty() || captions.isNotEmpty() || vpn) {
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        techBadges.forEach { Tag(it) }
                        if (captions.isNotEmpty()) {
                            // At most four caption languages are listed, with an ellipsis after
                            // any more; six languages give "CC: " plus the first four joined by
                            // commas and then "…".
                            Tag(
                                "CC: " + captions.take(4).joinToString(", ") +
                                    if (captions.size > 4) "…" else "",
                                AppIcons.captions,
                            )
                        }
                        if (vpn) Tag("VPN", AppIcons.shield)
                    }
                }
            }
        }
    }
}

// Channel-number entry box shown for numeric zapping.
@Composable
fun BoxScope.NumberEntry(digits: String, channel: ChannelEntity?) {
    // Pinned to the top-end corner, with the typed digits large above the resolved channel name.
    Column(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(24.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Palette.panel)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            digits,
            color = Palette.text,
            fontSize = 38.sp,
            fontWeight = FontWeight.Bold,
        )
        // A dash stands in for the name when the digits match no channel.
        Text(
            channel?.name ?: "—",
            color = Palette.textDim,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

// Centered status text for buffering, errors, and messages.
@Composable
fun BoxScope.StatusMessage(
    status: PlayerStatus,
    channel: ChannelEntity?,
    message: String?,
) {
    // With a channel set, only Error (its own message) and Buffering ("Loading…") produce text and
    // message is ignored; with no channel, message is used as is. A null result returns before
    // anything is drawn.
    val text = when {
        channel != null -> when (status) {
            is PlayerStatus.Error -> status.message
            is PlayerStatus.Buffering -> "Loading…"
            else -> null
        }
        else -> message
    } ?: return

    // Error status colours the text red even when it came from message because no channel is set.
    val color = if (status is PlayerStatus.Error) Palette.error else Palette.text
    Text(
        text,
        modifier = Modifier
            .align(Alignment.Center)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xB3000000))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        color = color,
        fontSize = 16.sp,
    )
}

// ----------------------------------------------------------------------------
// Channel list
// ----------------------------------------------------------------------------

@Composable
fun ChannelListPanel(
    channels: List<ChannelEntity>,
    selected: Int,
    listState: LazyListState,
    filterLabel: String,
    favorites: Set<String>,
    playingId: String?,
    upcoming: Map<String, List<ProgramEntity>>,
    now: Long,
    onSelect: (Int) -> Unit,
    onFavorite: (Int) -> Unit,
    onGroup: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(340.dp)
            .background(Palette.panel)
            .tap {}
            .padding(vertical = 14.dp)
    ) {
        // ‹ filter label › — tap the arrows to switch group
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The arrows step the group filter by -1 and +1 through onGroup; the panel itself only
            // shows filterLabel and never changes it.
            Text(
                "‹",
                color = Palette.textDim,
                fontSize = 20.sp,
                modifier = Modifier
                    .tap { onGroup(-1) }
                    .padding(horizontal = 10.dp)
            )
            Text(
                filterLabel,
                color = Palette.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Text(
                "›",
                color = Palette.textDim,
                fontSize = 20.sp,
                modifier = Modifier
                    .tap { onGroup(1) }
                    .padding(horizontal = 10.dp)
            )
        }
        Spacer(Modifier.height(8.dp))
        // The empty-state hint is shown above the LazyColumn, which is still laid out but has no
        // rows.
        if (channels.isEmpty()) {
            Text(
                "No channels here.\n◀ ▶ to change group",
                modifier = Modifier.padding(14.dp),
                color = Palette.textDim,
                fontSize = 14.sp,
            )
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by channel id so scroll position and item state follow a channel when
            // the list changes. Compose's lazy lists reject duplicate keys, so ids must be unique
            // within channels.
            itemsIndexed(channels, key = { _, ch -> ch.id }) { index, channel ->
                ChannelItem(
                    index = index,
                    channel = channel,
                    channels = channels,
                    selected = selected,
                    now = now,
                    onFavorite = onFavorite,
                    onSelect = onSelect,
                    upcoming = upcoming,
                    favorites = favorites,
                    playingId = playingId,
                )
            }
        }
    }
}

// One row of the channel list, drawn by ChannelListItemContent for the row at index.
@Composable
private fun LazyItemScope.ChannelItem(
    index: Int,
    channel: ChannelEntity,
    channels: List<ChannelEntity>,
    selected: Int,
    now: Long,
    onFavorite: (Int) -> Unit,
    onSelect: (Int) -> Unit,
    upcoming: Map<String, List<ProgramEntity>>,
    favorites: Set<String>,
    playingId: String?,
) {
    // ChannelListItemContent builds a LazyItemScope function from the shared list state, and that
    // function is called straight away with this scope and the row index. This lets the callee
    // look up the row from channels by index and compare it with selected.
    ChannelListItemContent(channels, selected, now, onFavorite, onSelect, upcoming, favorites, playingId)(this, index)
}

/**
 * A small top-start pill with a coloured dot and the word REC.
 */
@Composable
fun BoxScope.RecIndicator() {
    Row(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(20.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x99000000))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(Palette.recording)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "REC",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * Top-centre toast clipped to two lines; which text it shows and for how long are left to the
 * caller.
 */
@Composable
fun BoxScope.ToastMessage(text: String) {
    Text(
        text,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 24.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xE6151B23))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        color = Palette.text,
        fontSize = 15.sp,
        maxLines = 2,
    )
}

// A small stream-info badge (video, audio, bitrate, captions, VPN).
@Composable
private fun Tag(text: String, icon: ImageVector? = null) {
    // The trailing 6 dp end padding sits outside the background, so tags in a row get a gap
    // between them without a separate spacer.
    Row(
        modifier = Modifier
            .padding(end = 6.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Color(0x26FFFFFF))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its spacer are only added when an icon is given, so plain text tags have no
        // leading gap.
        if (icon != null) {
            AppIcon(icon, Palette.text, 12.dp)
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = Palette.text, fontSize = 11.sp, maxLines = 1)
    }
}

// Timeshift badge: paused state or how far behind live playback is.
@Composable
fun BoxScope.TimeshiftBadge(shift: TvViewModel.LiveShift, vm: TvViewModel) {
    // Refresh the distance behind live every 500 ms.
    val behind = remember { mutableLongStateOf(vm.behindLiveMs()) }
    // The remember initializer sets the value once so the first frame already has a distance.
    // Keying the effect on shift restarts the polling loop whenever the shift state changes, and
    // the loop ends when the badge leaves composition and its coroutine is cancelled.
    LaunchedEffect(shift) {
        while (true) {
            behind.longValue = vm.behindLiveMs()
            delay(500)
        }
    }
    Row(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 20.dp, end = 20.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x99000000))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pause icon marks a paused stream and the play icon marks playback running behind
        // live.
        AppIcon(if (shift.paused) AppIcons.pause else AppIcons.play, Color.White, 13.dp)
        Spacer(Modifier.width(7.dp))
        Text(
            when {
                // Paused with nothing buffered shows only "Paused", paused with a buffer adds the
                // distance, and running behind live shows the distance after a minus sign.
                shift.paused && !shift.buffered -> "Paused"
                shift.paused -> "Paused  ${formatClock(behind.longValue)}"
                else -> "−${formatClock(behind.longValue)}"
            },
            color = Color.White,
            fontSize = 13.sp,
        )
    }
}
