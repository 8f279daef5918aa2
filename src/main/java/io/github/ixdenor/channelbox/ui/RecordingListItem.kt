/*
 * Draws one row of a recordings list for use inside a lazy list. The caller builds one instance
 * with the whole list, the selected index, the two callbacks and a date format, then calls it once
 * per item index. Each row shows a status glyph, the title, a detail line chosen by the
 * recording's status, and an optional status chip on the right.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import io.github.ixdenor.channelbox.data.RecordingEntity

import java.text.DateFormat
import java.util.Date

/** A single recordings-list row; its gestures call back [onMenu] and [onPlay] with the row's
 *  recording, so the row doesn't know about the overall screen state directly. */
internal class RecordingListItem(
    private val items: List<RecordingEntity>,
    private val selected: Int,
    private val onMenu: (RecordingEntity) -> Unit,
    private val onPlay: (RecordingEntity) -> Unit,
    private val dateFormat: DateFormat,
) {
    /**
     * Reads the recording at index from items and draws its row, so index must be a valid position
     * in items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rec = items[index]
        // Only the row whose index equals selected gets the highlight, so a selected value outside
        // the list highlights no row.
        val focused = index == selected
        // Clipping comes before the fill so the background keeps the rounded corners. The padding
        // is applied after tap, so the whole row is the gesture area while its content sits 14dp
        // in from each side. tap gets the menu callback first and the play callback second.
        val rowMod = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Color(0x21FFFFFF) else Color(0x0AFFFFFF))
            .border(
                width = if (focused) 1.5.dp else 0.dp,
                color = if (focused) Palette.accent else Color.Transparent,
                shape = RoundedCornerShape(8.dp),
            )
            .tap({ onMenu(rec) }, { onPlay(rec) })
            .padding(horizontal = 14.dp)
        Row(modifier = rowMod, verticalAlignment = Alignment.CenterVertically) {
            // A fixed 28dp slot keeps titles lined up across rows whatever glyph is shown.
            Box(modifier = Modifier.width(28.dp), contentAlignment = Alignment.CenterStart) {
                StatusGlyph(rec.status)
            }
            // The weight gives the text column whatever width the glyph slot and chip leave, so
            // long text is cut with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = rec.title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = Palette.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val sub = when {
                    // A failed row shows its error or a fallback, then the channel, for example
                    // "Didn't record  ·  News" when error is null.
                    rec.status == "failed" -> "${rec.error ?: "Didn't record"}  ·  ${rec.channelName}"
                    else -> listOfNotNull(
                        rec.channelName,
                        dateFormat.format(Date(rec.start)),
                        formatDuration(rec.stop - rec.start).takeIf { rec.status == "scheduled" },
                        formatSize(rec.sizeBytes).takeIf { rec.sizeBytes > 0 },
                    ).joinToString("  ·  ")
                }
                Text(
                    text = sub,
                    fontSize = 12.sp,
                    color = if (rec.status == "failed") Palette.error.copy(alpha = 0.85f) else Palette.textDim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Statuses not matched here, including failed, get no chip.
            when (rec.status) {
                "recording" -> Chip("REC", Palette.recording)
                "scheduled" -> Chip("Scheduled", Color(0x33FFFFFF))
                "done" -> when {
                    // A done recording shows a chip only when it also carries an error.
                    rec.error != null -> Chip("Partly recorded", Color(0x33FFFFFF))
                }
            }
        }
    }
}
