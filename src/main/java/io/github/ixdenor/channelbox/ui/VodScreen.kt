/*
 * Renders the on-demand video browser for a TV remote or touch screen, with a category sidebar and
 * poster grid for the library, and a season list and episode list for a single show. VodScreen
 * picks the library or show view from whether the shared VodBrowser holds a show. Both views read
 * and write that browser's mutable fields (items, listKey, show, season, episodes, focusId,
 * focusToken, grid and list states), so its selection and scroll position stay put when a view
 * leaves composition and comes back. Focus is moved by bumping focusToken: each focus effect keyed
 * on it waits briefly and then asks its FocusRequester for focus.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import io.github.ixdenor.channelbox.data.VodEntity
import io.github.ixdenor.channelbox.data.VodProgressEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate

/**
 * How many grid positions past the last visible poster get their images queued ahead of time; with
 * the last visible index at 11, indices 12 through 47 are warmed, cut short at the end of the
 * list.
 */
private const val PREFETCH = 36

/**
 * Watch progress is collected once here and passed down, so cards and rows in both views read the
 * same map keyed by item id.
 */
@Composable
fun VodScreen(b: VodBrowser, vm: TvViewModel, onPlay: (VodEntity, VodEntity?) -> Unit) {
    val progress by vm.vodProgress.collectAsStateWithLifecycle()
    val show = b.show
    if (show != null) ShowScreen(b, show, progress, vm, onPlay)
    else LibraryScreen(b, progress, vm, onPlay)
}

@Composable
private fun LibraryScreen(
    b: VodBrowser,
    progress: Map<String, VodProgressEntity>,
    vm: TvViewModel,
    onPlay: (VodEntity, VodEntity?) -> Unit,
) {
    // Any kind other than "movie" gets the TV-show labels and the show count.
    val movies = b.kind == "movie"
    // The kind decides which count flow is collected, and that count labels both the header and
    // the "All" entry.
    val kindCount by (if (movies) vm.movieCount else vm.showCount).collectAsStateWithLifecycle()
    // The category and continue-watching flows are remembered per kind, so a recomposition reuses
    // them instead of creating and subscribing to new flows.
    val categories by remember(b.kind) { vm.vodCategories(b.kind) }.collectAsState(emptyList())
    val continueCount by remember(b.kind) { vm.vodContinueCount(b.kind) }.collectAsState(0)
    val overrides by vm.overrides.collectAsStateWithLifecycle()

    // Reset the grid and items the moment the view changes — never show the previous selection.
    LaunchedEffect(b.kind, b.category, b.query) {
        // The kind, category and query joined into one key; it matches listKey when the library
        // comes back from a show, so the loaded items and scroll position are kept.
        val key = "${b.kind}|${b.category}|${b.query}"
        if (key != b.listKey) {
            // An empty listKey means no list has been keyed yet, so there are no earlier items to
            // clear.
            if (b.listKey.isNotEmpty()) b.items = null
            b.listKey = key
            b.grid.requestScrollToItem(0)
        }
        // A new keystroke restarts this effect and cancels the delay, so each typing burst reaches
        // the flow only once, 300 ms after the last key.
        if (b.query.isNotBlank()) delay(300)
        // A query shorter than 2 trimmed characters is sent as empty, so one typed letter loads
        // the unfiltered list; the body below shows a hint instead of that list.
        val q = b.query.trim().takeIf { it.length >= 2 } ?: ""
        // With conflate, a slow recomposition only ever gets the newest emitted list.
        vm.vodItems(b.kind, b.category, q).conflate().collect { b.items = it }
    }

    // In touch mode nothing gets focus automatically.
    val touch = LocalInputModeManager.current.inputMode == InputMode.Touch
    val categoryFocus = remember { FocusRequester() }
    // Runs on every focusToken change but only focuses the category list when no poster is marked
    // for focus.
    LaunchedEffect(b.focusToken) {
        if (!touch && b.focusId == null) {
            delay(60)
            // The requester is attached only to the selected entry, which may not be composed yet;
            // runCatching absorbs the exception requestFocus throws when no node is attached.
            runCatching { categoryFocus.requestFocus() }
        }
    }

    Row(Modifier.fillMaxSize().background(Palette.background)) {
        Column(
            Modifier
                .width(290.dp)
                .fillMaxHeight()
                .background(Brush.verticalGradient(listOf(Color(0xFF111821), Color(0xFF0B1016))))
                .padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 12.dp),
        ) {
            Text(
                if (movies) "Movies" else "TV Shows",
                color = Palette.text,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 8.dp),
            )
            Text(
                "$kindCount ${if (movies) "movies" else "shows"}",
                color = Palette.textDim,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp, top = 2.dp, bottom = 12.dp),
            )
            // Every edit changes b.query and so restarts the loading effect above.
            TvTextField("Search", b.query, { b.query = it })
            Spacer(Modifier.height(10.dp))
            LazyColumn(Modifier.weight(1f)) {
                // Each entry: category key (null = all, "\u0000continue" = continue watching), label, count.
                val entries = buildList<Triple<String?, String, Int>> {
                    // The continue-watching entry appears only when at least one item counts
                    // toward it, and always sits first.
                    if (continueCount > 0) add(Triple(VOD_CONTINUE, "Continue watching", continueCount))
                    add(Triple(null, if (movies) "All movies" else "All shows", kindCount))
                    for (c in categories) add(Triple(c.name, c.name, c.count))
                }
                // The null "All" key gets its own string because lazy keys must be non-null and
                // unique; category names serve as keys directly.
                items(entries, key = { it.first ?: "\u0000all" }) { (key, label, count) ->
                    val selected = b.category == key
                    // "All" and "Continue watching" can't be locked; a locked category asks for the PIN.
                    val lockable = key != null && key != VOD_CONTINUE
                    // The lock state is looked up in the overrides map under the kind-qualified
                    // key, so a category with the same name under the other kind has its own lock.
                    val locked = lockable && overrides[TvViewModel.vodKey(b.kind, key!!)]?.locked == true
                    CategoryEntry(
                        label, count, selected,
                        if (selected) Modifier.focusRequester(categoryFocus) else Modifier,
                        onFocused = {},
                        onClick = OpenCategoryAction(locked, vm, label, b, key),
                        locked = locked,
                        onLongClick = if (lockable) ToggleCategoryLockAction(vm, b, key, locked) else null,
                    )
                }
            }
        }
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 24.dp, end = 16.dp, top = 24.dp),
        ) {
            // items is null while a list is loading.
            val items = b.items
            val count = items?.size ?: 0
            // A non-blank query wins over the category for the title, so a search inside a
            // category shows "Results for".
            val title = when {
                b.query.isNotBlank() -> "Results for “${b.query.trim()}”"
                b.category == VOD_CONTINUE -> "Continue watching"
                b.category == null -> if (movies) "All movies" else "All shows"
                else -> b.category ?: ""
            }
            Row(verticalAlignment = Alignment.Bottom) {
                Text(title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A count that reaches the cap for the current mode, the page size when browsing
                // or the search limit when searching, is treated as a capped list and labelled as
                // the newest items.
                if (items != null) Text(
                    if (count >= if (b.query.isBlank()) VOD_PAGE else VOD_SEARCH_LIMIT) "  newest $count – search to find more" else "  $count",
                    color = Palette.textDim,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The context is read here in composition because composition locals cannot be read
            // inside the coroutine below.
            val ctx = LocalContext.current
            // Warm the image cache for the posters just below the visible part of the grid.
            LaunchedEffect(items) {
                // The effect restarts for each new list, with an empty warmed set, and does
                // nothing while loading.
                if (items == null) return@LaunchedEffect
                val loader = Coil.imageLoader(ctx)
                val warmed = HashSet<String>()
                // The flow emits each time the last visible index changes as the grid scrolls.
                snapshotFlow {
                    b.grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                }.collect { last ->
                    val start = last + 1
                    for (i in start until minOf(start + PREFETCH, items.size)) {
                        val url = items[i].poster ?: continue
                        // The warmed set stops a URL from being queued again on later scrolls; the
                        // 300×450 size is also PosterImage's default request size.
                        if (warmed.add(url)) loader.enqueue(
                            ImageRequest.Builder(ctx).data(url)
                                .size(coil.size.Size(300, 450)).build(),
                        )
                    }
                }
            }
            when {
                items == null -> Text("Loading…", color = Palette.textDim, fontSize = 14.sp)
                // Checked after the null case but before the empty case, so a one-letter query
                // shows this hint even though the full list has loaded.
                b.query.isNotBlank() && b.query.trim().length < 2 -> Text(
                    "Type at least 2 letters",
                    color = Palette.textDim,
                    fontSize = 14.sp,
                )
                items.isEmpty() -> Text(
                    if (b.query.isNotBlank()) "Nothing matches your search" else "Nothing here yet",
                    color = Palette.textDim,
                    fontSize = 14.sp,
                )
                else -> LazyVerticalGrid(
                    GridCells.Adaptive(132.dp),
                    Modifier.fillMaxSize(),
                    state = b.grid,
                    contentPadding = PaddingValues(start = 4.dp, end = 4.dp, top = 6.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Only the card whose id matches focusId gets focus after a token bump;
                    // focusing any card stores its id, so the last focused poster can get focus
                    // back later.
                    items(items, key = { it.id }) { item ->
                        PosterCard(
                            item = item,
                            progress = progress[item.id],
                            focusRequested = item.id == b.focusId,
                            focusToken = b.focusToken,
                            onFocused = { b.focusId = item.id },
                        ) { if (item.kind == "series") { b.season = null; b.episodes = null; b.show = item } else onPlay(item, null) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ShowScreen(
    b: VodBrowser,
    show: VodEntity,
    progress: Map<String, VodProgressEntity>,
    vm: TvViewModel,
    onPlay: (VodEntity, VodEntity?) -> Unit,
) {
    // Keyed on the show id, but it skips loading when episodes are already set, so going back to
    // the same show keeps its season and focus.
    LaunchedEffect(show.id) {
        if (b.episodes != null) return@LaunchedEffect
        val eps = vm.episodes(show)
        b.episodes = eps
        // The most recently watched episode, if any.
        val latest = eps.filter { progress.containsKey(it.id) }.maxByOrNull { progress.getValue(it.id).updated }
        // With nothing watched, the season of the first episode in the list is used, and with no
        // episodes the season stays null.
        b.season = latest?.season ?: eps.firstOrNull()?.season
        b.focusId = latest?.id
        // The bump triggers the focus effects below now that focusId and season are set.
        b.focusToken++
    }
    val episodes = b.episodes
    // Seasons keep the order in which they first appear in the episode list.
    val seasons = episodes?.map { it.season }?.distinct() ?: emptyList()
    val shown = episodes?.filter { it.season == b.season } ?: emptyList()
    val touch = LocalInputModeManager.current.inputMode == InputMode.Touch
    val firstEpisode = remember { FocusRequester() }
    // Also keyed on whether episodes are loaded, so the first episode gets focus once loading ends
    // even if the token did not change again.
    LaunchedEffect(b.focusToken, episodes != null) {
        if (!touch && episodes != null && b.focusId == null) {
            delay(60)
            runCatching { firstEpisode.requestFocus() }
        }
    }
    Row(Modifier.fillMaxSize().background(Palette.background)) {
        Column(
            Modifier
                .width(300.dp)
                .fillMaxHeight()
                .background(Brush.verticalGradient(listOf(Color(0xFF111821), Color(0xFF0B1016))))
                .padding(start = 18.dp, end = 18.dp, top = 24.dp, bottom = 12.dp),
        ) {
            Row {
                // The 2:3 aspect ratio matches the poster cards in the library grid.
                PosterImage(show.poster, show.title, Modifier.width(96.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)))
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(show.title, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // Year, rating and category are joined only when present, so missing parts
                    // leave no stray separators.
                    val meta = listOfNotNull(show.year, show.rating?.let { "★ $it" }, show.category.takeIf { it.isNotBlank() }).joinToString(" · ")
                    if (meta.isNotEmpty()) Text(meta, color = Palette.textDim, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp), maxLines = 2)
                }
            }
            show.plot?.let {
                Text(it, color = Palette.textDim, fontSize = 12.sp, maxLines = 5, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 12.dp))
            }
            Spacer(Modifier.height(14.dp))
            LazyColumn(Modifier.weight(1f)) {
                // Season 0 is labelled "Specials"; each count is worked out from the full episode
                // list, not the shown subset.
                items(seasons, key = { it }) { s ->
                    CategoryEntry(
                        if (s == 0) "Specials" else "Season $s",
                        episodes?.count { it.season == s } ?: 0,
                        b.season == s,
                        Modifier,
                        onFocused = {},
                        onClick = { b.season = s },
                    )
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 0.dp)) {
            Text(
                when {
                    // The header comes from the episode state first, then from the selected
                    // season.
                    episodes == null -> "Loading episodes…"
                    episodes.isEmpty() -> "No episodes found"
                    else -> if (b.season == 0) "Episodes" else "Season ${b.season}"
                },
                color = Palette.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            LazyColumn(state = b.episodeList, contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(shown, key = { it.id }) { ep ->
                    val requester = if (ep == shown.first()) firstEpisode else remember { FocusRequester() }
                    if (ep.id == b.focusId) {
                        // The episode whose id matches focusId gets focus each time focusToken
                        // changes, after the same 60 ms delay used elsewhere.
                        LaunchedEffect(b.focusToken) {
                            delay(60)
                            runCatching { requester.requestFocus() }
                        }
                    }
                    EpisodeRow(
                        ep = ep,
                        progress = progress[ep.id],
                        modifier = Modifier.focusRequester(requester),
                    ) { onPlay(ep, show) }
                }
            }
        }
    }
}

@Composable
internal fun EpisodeRow(ep: VodEntity, progress: VodProgressEntity?, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        onClick,
        modifier.fillMaxWidth().tap(onClick = onClick),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(0x0FFFFFFF),
            focusedContainerColor = Color(0x29FFFFFF),
            pressedContainerColor = Color(0x33FFFFFF),
            contentColor = Palette.text,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(2.dp, Palette.accent), shape = RoundedCornerShape(8.dp))),
    ) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(150.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))) {
                PosterImage(ep.poster, "E${ep.episode}", Modifier.fillMaxSize(), reqW = 320, reqH = 180)
                // The bar needs a positive duration, which rules out dividing by zero; position
                // 600 of duration 2400 fills a quarter.
                if (progress != null && progress.duration > 0) {
                    ProgressBar(progress.position.toFloat() / progress.duration, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(5.dp))
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // Episode numbers of zero or below are left out, leaving just the title.
                Text((if (ep.episode > 0) "${ep.episode}. " else "") + ep.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                ep.plot?.let { Text(it, color = Palette.textDim, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp)) }
                // The rating and the stopped-at time appear only when present; the time comes from
                // formatClock of the saved position.
                val meta = listOfNotNull(ep.rating, progress?.let { "Stopped at ${formatClock(it.position)}" }).joinToString(" · ")
                if (meta.isNotEmpty()) Text(meta, color = Palette.textDim, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
            }
            // The trailing icon is only drawn, with no click handler of its own.
            AppIcon(AppIcons.play, Palette.textDim, 20.dp)
        }
    }
}

@Composable
internal fun CategoryEntry(label: String, count: Int, selected: Boolean, modifier: Modifier, onFocused: () -> Unit, onClick: () -> Unit, locked: Boolean = false, onLongClick: (() -> Unit)? = null) {
    // The same click handler goes to the Surface and to tap, and the long-press handler to both as
    // well.
    Surface(
        onClick,
        modifier.fillMaxWidth().padding(vertical = 2.dp).onFocusChanged { if (it.isFocused) onFocused() }.tap(onLongClick, onClick),
        onLongClick = onLongClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color(0x1AFFFFFF) else Color.Transparent,
            focusedContainerColor = Color(0x29FFFFFF),
            pressedContainerColor = Color(0x33FFFFFF),
            contentColor = Palette.text,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(2.dp, Palette.accent), shape = RoundedCornerShape(8.dp))),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            // The lock icon only shows the state; what a click does on a locked entry is decided
            // by the handler the caller passes.
            if (locked) {
                AppIcon(AppIcons.lock, Palette.textDim, 14.dp)
                Spacer(Modifier.width(6.dp))
            }
            Text(label, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                count.toString(),
                color = Palette.textDim,
                fontSize = 11.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0x1AFFFFFF))
                    .padding(horizontal = 7.dp, vertical = 1.dp),
            )
        }
    }
}

@Composable
internal fun PosterCard(item: VodEntity, progress: VodProgressEntity?, focusRequested: Boolean, focusToken: Int, onFocused: () -> Unit, onClick: () -> Unit) {
    // The requester is remembered, so it survives recomposition and stays attached to this card's
    // Surface.
    val requester = remember { FocusRequester() }
    if (focusRequested) {
        // Keyed on the token, so the same card can be focused again on a later bump without its
        // key changing.
        LaunchedEffect(focusToken) {
            delay(60)
            runCatching { requester.requestFocus() }
        }
    }
    Column {
        // All three container colours are the same, so focus shows only through the accent border
        // and the 1.06 scale.
        Surface(
            onClick,
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).focusRequester(requester).onFocusChanged { if (it.isFocused) onFocused() }.tap(onClick = onClick),
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Palette.surface,
                focusedContainerColor = Palette.surface,
                pressedContainerColor = Palette.surface,
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
            border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, Palette.accent), shape = RoundedCornerShape(6.dp))),
        ) {
            Box(Modifier.fillMaxSize()) {
                PosterImage(item.poster, item.title, Modifier.fillMaxSize())
                // Same guard and fraction as in EpisodeRow, with slightly larger padding.
                if (progress != null && progress.duration > 0) {
                    ProgressBar(progress.position.toFloat() / progress.duration, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(6.dp))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.title, color = Palette.text, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The poster card leaves the category out of its meta line.
        val meta = listOfNotNull(item.year, item.rating?.let { "★ $it" }).joinToString(" · ")
        if (meta.isNotEmpty()) Text(meta, color = Palette.textDim, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
private fun PosterImage(url: String?, text: String, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop, reqW: Int = 300, reqH: Int = 450) {
    // Keyed on the URL, so the fallback text shows at once for a missing or blank URL, and a new
    // URL clears an earlier failure.
    var failed by remember(url) { mutableStateOf(url.isNullOrBlank()) }
    val ctx = LocalContext.current
    // The request is rebuilt only when the URL changes; different reqW or reqH values for the same
    // URL reuse the earlier request.
    val req = remember(url) {
        ImageRequest.Builder(ctx).data(url).size(reqW, reqH).crossfade(false).build()
    }
    Box(modifier.background(Color(0xFF151C25)), contentAlignment = Alignment.Center) {
        if (failed) {
            Text(
                text,
                color = Palette.textDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(10.dp),
            )
        } else {
            // A load error flips failed, which swaps the image for the text on the next
            // composition.
            AsyncImage(req, null, Modifier.fillMaxSize(), contentScale = contentScale, onError = { failed = true })
        }
    }
}
