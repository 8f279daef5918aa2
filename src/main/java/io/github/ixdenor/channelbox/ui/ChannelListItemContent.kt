/*
 * Draws one row of a lazy channel list. ChannelListItemContent is built once with the whole list,
 * the selected position, a fixed clock time, schedules keyed by EPG id, favourite ids and the
 * playing id, then invoked per index. For each row it looks up that channel's schedule, takes the
 * current programme from nowAndNext, and lays out the number, logo, name, status markers and, when
 * a programme is on, its title and progress bar. The click handlers pass the row position to the
 * callbacks, not the channel.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

internal class ChannelListItemContent(
    private val items: List<ChannelEntity>,
    private val selected: Int,
    private val now: Long,
    private val onFavorite: (Int) -> Unit,
    private val onSelect: (Int) -> Unit,
    private val upcoming: Map<String, List<ProgramEntity>>,
    private val favorites: Set<String>,
    private val playingId: String?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // index must lie within items, or this lookup throws; a selected value outside that
            // range just leaves every row unhighlighted.
            val channel = items[index]
            val isSelected = index == selected
            // A channel with no epgId, or with no entry in upcoming, passes null to nowAndNext;
            // only the first element of the pair is used.
            val (current, _) = nowAndNext(channel.epgId?.let { upcoming[it] }, now)
            // Both lambdas capture the position, so tapping row 3 calls onFavorite(3) or
            // onSelect(3).
            val onFavoriteClick = { onFavorite(index) }
            val onSelectClick = { onSelect(index) }
            // clip comes before background so the accent fill of the selected row takes the
            // rounded corners.
            val rowModifier =
                Modifier.fillMaxWidth()
                    .height(50.dp)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (isSelected) Palette.accent else Color.Transparent)

        // The second padding comes after tap, so the content sits 8dp inside the tappable,
        // highlighted area.
        Row(
                modifier = rowModifier.tap(onFavoriteClick, onSelectClick).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    channel.number.toString(),
                    color = Palette.text,
                    fontSize = 14.sp,
                    modifier = Modifier.width(40.dp),
                )
                ChannelLogo(channel.logoUrl, channel.name, Modifier.size(52.dp, 30.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight with fill = false lets a long name shrink and ellipsize so the
                        // markers after it stay visible, without pushing short names' markers to
                        // the far edge.
                        Text(
                            channel.name,
                            color = Palette.text,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // The recording and lock sets come from the current composition, not from
                        // the constructor.
                        if (channel.id in LocalRecordingChannels.current) {
                            Spacer(Modifier.width(5.dp))
                            Box(
                                Modifier.size(7.dp)
                                    .clip(CircleShape)
                                    .background(Palette.recording)
                            )
                        }
                        if (channel.id in LocalLockedChannels.current) {
                            Spacer(Modifier.width(4.dp))
                            AppIcon(AppIcons.lock, Palette.textDim, 12.dp)
                        }
                        // favorites and playingId are matched on channel.id, while schedules are
                        // looked up by epgId.
                        if (channel.id in favorites) Text(" ★", color = Palette.favorite, fontSize = 12.sp)
                        if (channel.id == playingId) Text("  ▶", color = Palette.text, fontSize = 11.sp)
                    }
                    // With no current programme, the title, spacer and bar are all left out.
                    current?.let {
                        Text(
                            it.title,
                            color = if (isSelected) Palette.text else Palette.textDim,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(2.dp))
                        // The progress uses the now given at construction, so it only moves when a
                        // new instance is built with a later time.
                        ProgressBar(programProgress(it.start, it.stop, now), Modifier.fillMaxWidth())
                    }
                }
            }
    }
}
