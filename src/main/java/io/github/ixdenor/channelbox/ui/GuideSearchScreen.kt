/*
 * Compose TV screen that searches the programme guide and lists the matches. The query and its
 * results both live in the shared GuideSearchState: an effect keyed on the query writes results
 * back into it, and the layout reads them to choose between a hint and the result list. Each row's
 * status label comes from the programme's start and stop times against now, from catch-up
 * availability, and from whether its recording key is in recordingKeys. Focus is placed again
 * through two FocusRequesters each time active turns true.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.delay

/**
 * Guide search: a query box plus the matching guide programmes. Picking a row records its
 * index in [state] and hands the hit to [onPick].
 */
@Composable
fun GuideSearchScreen(
    state: GuideSearchState,
    vm: TvViewModel,
    now: Long,
    recordingKeys: Set<String>,
    timeFormat: (Long) -> String,
    /** False while a programme menu is open over the screen. */
    active: Boolean = true,
    onPick: (TvViewModel.GuideHit) -> Unit,
) {
    // Debounced: a query change restarts this effect and cancels the pending delay,
    // so a search only runs once typing pauses.
    LaunchedEffect(state.query) {
        // Trimming first means a query of spaces counts as empty, so "  a " has length 1 and
        // clears the results without searching.
        val q = state.query.trim()
        // Only a too-short query resets results to null. For a longer query, the previous results
        // stay on screen through the 300 ms wait until the new search replaces them.
        if (q.length < 2) {
            state.results = null
            return@LaunchedEffect
        }
        delay(300)
        state.results = vm.searchGuide(q)
    }
    val fieldFocus = remember { FocusRequester() }
    val firstResultFocus = remember { FocusRequester() }
    // Runs again when the screen is back on top, since the closed menu took the focus with it.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // The short wait runs before focus is requested. runCatching keeps a requester that is not
        // attached, such as firstResultFocus when no list is shown, from throwing out of the
        // effect.
        delay(60)
        runCatching {
            // With results already present, focus lands on the first result;
            // otherwise on the query field.
            if (state.results?.isNotEmpty() == true) firstResultFocus.requestFocus()
            else fieldFocus.requestFocus()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.background).padding(start = 48.dp, top = 32.dp, end = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(AppIcons.search, tint = Palette.text, size = 26.dp)
            Spacer(Modifier.width(12.dp))
            Text("Search the guide", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        // Caps the query field at 640 dp wide while the header and the results still span the full
        // padded width.
        Column(modifier = Modifier.widthIn(max = 640.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TvTextField(
                label = "Programme title",
                value = state.query,
                onValueChange = { state.query = it },
                modifier = Modifier.focusRequester(fieldFocus),
            )
        }
        Spacer(Modifier.height(16.dp))

        // Copying the mutable property into a local val lets the compiler smart-cast results to
        // non-null in the branches after the null check.
        val results = state.results
        // Branch order matters because results is also null while the query is under 2 letters.
        // The length check must come first so that case shows the typing hint, not "Searching…".
        when {
            state.query.trim().length < 2 -> Hint("Type at least 2 letters. Finds what's on now, later, and earlier where the channel has catch-up.")
            results == null -> Hint("Searching…")
            // For a query of "  news " with no hits, this shows the trimmed text: Nothing in the
            // guide matches “news”.
            results.isEmpty() -> Hint("Nothing in the guide matches “${state.query.trim()}”")
            else -> {
                Text("${results.size} found", color = Palette.textDim, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The list is index-based so the same index can mark the first row for focus
                    // and be stored as focusIndex when the row is picked.
                    items(results.size) { index ->
                        val hit = results[index]
                        // A hit counts as recording only when the key built from its channel id
                        // and programme start is in the set, so another airing of the same title
                        // at a different start is not marked.
                        val isRecording = TvViewModel.recordingKey(hit.channel.id, hit.program.start) in recordingKeys
                        val hasStream = vm.canCatchUp(hit.channel, hit.program)
                        // Only row 0 gets firstResultFocus, which the active effect targets. The
                        // click handler stores the index before calling onPick.
                        ResultRow(
                            hit = hit,
                            now = now,
                            recording = isRecording,
                            canCatchUp = hasStream,
                            timeFormat = timeFormat,
                            modifier = if (index == 0) Modifier.focusRequester(firstResultFocus) else Modifier,
                            onClick = { state.focusIndex = index; onPick(hit) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    Text(text, color = Palette.textDim, fontSize = 14.sp)
}

/**
 * One search hit with a status label: On now / Catch-up / Finished / Recording / Later.
 */
@Composable
private fun ResultRow(
    hit: TvViewModel.GuideHit,
    now: Long,
    recording: Boolean,
    canCatchUp: Boolean,
    timeFormat: (Long) -> String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val program = hit.program
    // Airing time is half-open. With start 1000 and stop 2000, now 1999 is on now, while now 2000
    // counts as past.
    val onNow = program.start <= now && now < program.stop
    val past = program.stop <= now
    // A focused row shows a brighter container, white content and an accent border. focusedScale
    // 1f keeps it from growing, so neighbouring rows do not shift.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().tap(onClick = onClick),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(0x0FFFFFFF),
            contentColor = Palette.text,
            focusedContainerColor = Color(0x29FFFFFF),
            focusedContentColor = Color.White,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, Palette.accent), shape = RoundedCornerShape(8.dp)),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChannelLogo(hit.channel.logoUrl, hit.channel.name, modifier = Modifier.size(64.dp, 40.dp))
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all width left after the logo and label, so long
            // titles ellipsize instead of pushing the label off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    program.title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Yields e.g. "101  News  ·  Tomorrow 20:00 – 21:00", with the time text coming
                // from whatever timeFormat the caller passes.
                Text(
                    "${hit.channel.number}  ${hit.channel.name}  ·  ${dayLabel(program.start, now)} " +
                        "${timeFormat(program.start)} – ${timeFormat(program.stop)}",
                    color = Palette.textDim,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null or blank description adds no third line, so such rows are shorter.
                program.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Palette.textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.width(12.dp))
            // The first matching case wins. A programme airing now is always "On now", and an
            // ended one is "Catch-up" or "Finished" even if its recording key is present. So "●
            // Recording" appears only for programmes that have not yet started.
            val (label, color) = when {
                onNow -> "On now" to Palette.accent
                past && canCatchUp -> "Catch-up" to Color(0x33FFFFFF)
                past -> "Finished" to Color(0x1AFFFFFF)
                recording -> "● Recording" to Palette.recording.copy(alpha = 0.8f)
                else -> "Later" to Color(0x33FFFFFF)
            }
            Text(
                label,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(color).padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
        }
    }
}

/** Local-day number in the default time zone, so rows read Today/Tomorrow in the user's zone. */
private fun dayOf(ms: Long): Long =
    (ms + TimeZone.getDefault().getOffset(ms)) / (24 * 60 * 60 * 1000L)

private fun dayLabel(start: Long, now: Long): String {
    // The difference is taken between local day numbers, not elapsed hours. At a +1 h offset, a
    // 23:30 UTC start is 00:30 local, so it reads "Tomorrow" from a now earlier that same UTC day.
    val diff = (dayOf(start) - dayOf(now)).toInt()
    // Any gap beyond one day either way falls to a weekday, day-of-month and short-month label in
    // the default locale.
    return when (diff) {
        0 -> "Today"
        1 -> "Tomorrow"
        -1 -> "Yesterday"
        else -> SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(start))
    }
}
