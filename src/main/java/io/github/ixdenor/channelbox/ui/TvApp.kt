/*
 * Drives the whole TV interface from one composable. TvApp collects the view model's flows, keeps
 * all screen state in remembered holders, and chooses what to draw from a single Mode value. Keys
 * go through a handler object and Back through goBack. Both get those same holders, so any screen
 * changes mode by writing to them. The top-level functions below are the actions that switch
 * screens, and several take untyped states that they cast back. The actions that start playback
 * fill in playbackTitle, pbSubtitle and playbackReturn, then bump playbackToken before switching
 * to PLAYBACK, and that token resets the playback controls.
 */
package io.github.ixdenor.channelbox.ui

import android.app.Activity
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.github.ixdenor.channelbox.data.AppSettings
import io.github.ixdenor.channelbox.data.BackAction
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.data.ProgramEntity
import io.github.ixdenor.channelbox.data.RecStatus
import io.github.ixdenor.channelbox.data.RecordingEntity
import io.github.ixdenor.channelbox.data.RefreshState
import io.github.ixdenor.channelbox.data.VodEntity
import io.github.ixdenor.channelbox.player.PlayerStatus
import io.github.ixdenor.channelbox.system.SetTopBox
import io.github.ixdenor.channelbox.system.VpnManager
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** The picture-size setting (Fit, Zoom, Stretch) as the video view's resize modes. */
private val RESIZE_MODES = listOf(
    AspectRatioFrameLayout.RESIZE_MODE_FIT,
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
    AspectRatioFrameLayout.RESIZE_MODE_FILL,
)

/** Screens that fall back to TV when nothing is pressed for the idle time. */
private val IDLE_MODES = setOf(Mode.CHANNEL_LIST, Mode.GUIDE, Mode.GROUPS, Mode.OPTIONS)

/** Screens read through the key handler; the others move by focus. */
private val KEY_MODES = setOf(
    Mode.PLAYER, Mode.CHANNEL_LIST, Mode.GUIDE, Mode.GROUPS, Mode.RECORDINGS, Mode.PLAYBACK, Mode.MULTIVIEW,
)

/**
 * The root screen: live video with its overlays and every other screen by [Mode], with the PIN
 * and text dialogs and the toasts on top.
 */
@Composable
fun TvApp(vm: TvViewModel) {
    val context = LocalContext.current
    // requireNotNull throws during composition if the context has no Activity behind it. The
    // activity is used for finish, picture-in-picture and the key handler.
    val activity = remember(context) { requireNotNull(context.findActivity()) }
    val scope = rememberCoroutineScope()
    val timeFormat = rememberTimeFormatter()
    // True only while the input mode manager reports touch, and then the open bar is the touch bar
    // rather than the remote's live controls.
    val touch = LocalInputModeManager.current.inputMode == InputMode.Touch
    // Checked once per activity. Without the system feature, pip below stays null and the control
    // bars get no picture-in-picture action.
    val pipSupported = remember(activity) {
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    val loaded by vm.settings.collectAsState()
    // Until settings arrive, loaded is null and the screen uses the defaults of AppSettings().
    // hasSource is read from loaded itself, so the setup check waits.
    val settings = loaded ?: AppSettings()
    // Kept as State objects rather than values, so the key handler and the actions read them at
    // the moment they run.
    val allChannels = vm.allChannels.collectAsState()
    val visible = vm.visibleChannels.collectAsState()
    val current = vm.current.collectAsState()
    val filter = vm.filter.collectAsState()
    val guidePrograms = vm.guidePrograms.collectAsState()
    val recordings = vm.recordings.collectAsState()
    val shift = vm.shift.collectAsState()
    val nowState = vm.now.collectAsState()
    // Reading the value here recomposes the screen on every change of vm.now. nowState is still
    // passed where a holder is needed.
    val now = nowState.value
    val upcoming by vm.upcoming.collectAsState()
    val favorites by vm.favorites.collectAsState()
    val sections by vm.menuSections.collectAsState()
    val expanded by vm.expanded.collectAsState()
    val counts by vm.filterCounts.collectAsState()
    val recordingKeys by vm.recordingKeys.collectAsState()
    val recordingChannels by vm.recordingChannels.collectAsState()
    val lockedChannels by vm.lockedChannelIds.collectAsState()
    val guideStart by vm.guideStart.collectAsState()
    val movieCount by vm.movieCount.collectAsState()
    val showCount by vm.showCount.collectAsState()
    val pinRequest by vm.pinRequest.collectAsState()
    val toast by vm.toast.collectAsState()
    val updatePrompt by vm.updatePrompt.collectAsState()
    val update by vm.update.collectAsState()
    val inPip by vm.inPip.collectAsState()
    val bannerToken by vm.bannerToken.collectAsState()
    val status by vm.player.status.collectAsState()
    val tracksVersion by vm.player.tracksVersion.collectAsState()
    val refreshState by vm.refreshState.collectAsState()
    val vpnState by vm.vpnState.collectAsState()

    // The single value that decides which screen and dialog are drawn. Every action below changes
    // screens by writing it.
    val mode = remember { mutableStateOf(Mode.PLAYER) }
    val ok = remember { OkKeyTracker() }
    // A plain Ref rather than snapshot state, so changing it never triggers recomposition. Only
    // the key handler gets it.
    val keyRepeat = remember { Ref.IntRef() }
    // Uptime of the last key or touch. The idle-close timer and the playback controls' hide timer
    // both restart whenever it changes.
    val lastInput = remember { mutableLongStateOf(SystemClock.uptimeMillis()) }
    // One MultiViewState for the whole app. It is released when TvApp is disposed and when Back
    // leaves multi-view.
    val multi = remember { MultiViewState() }
    val guide = remember { GuideState() }
    val browser = remember { VodBrowser() }
    val search = remember { GuideSearchState() }
    // The screen that Options, the update prompt and idle close return to.
    val optionsReturn = remember { mutableStateOf(Mode.PLAYER) }
    // Bumped to make the options panel read the track lists again.
    val optionsToken = remember { mutableIntStateOf(0) }
    val listIndex = remember { mutableIntStateOf(0) }
    val menuChannel = remember { mutableStateOf<ChannelEntity?>(null) }
    val menuProgram = remember { mutableStateOf<ProgramEntity?>(null) }
    val recIndex = remember { mutableIntStateOf(0) }
    val menuRecording = remember { mutableStateOf<RecordingEntity?>(null) }
    val multiPicking = remember { mutableStateOf(false) }
    val popup = remember { mutableStateOf<Popup?>(null) }
    val multiPickIndex = remember { mutableIntStateOf(0) }
    val groupsIndex = remember { mutableIntStateOf(0) }
    val groupsLastRow = remember { mutableIntStateOf(0) }
    val groupsOpenedAt = remember { mutableLongStateOf(0L) }
    val textInput = remember { mutableStateOf<TextInput?>(null) }
    val liveFocus = remember { mutableStateOf(LiveSlot.PAUSE) }
    val touchBar = remember { mutableStateOf(false) }
    // Bumping it restarts the touch bar's six-second hide timer without closing the bar.
    val touchBarToken = remember { mutableIntStateOf(0) }
    // Bumped after any caption change so captionsOn below is read again.
    val captionsTick = remember { mutableIntStateOf(0) }
    val digits = remember { mutableStateOf("") }
    val bannerVisible = remember { mutableStateOf(false) }
    val playbackTitle = remember { mutableStateOf("") }
    val pbSubtitle = remember { mutableStateOf<String?>(null) }
    val playbackReturn = remember { mutableStateOf(Mode.PLAYER) }
    // Bumped by every action that starts playback. The effect keyed on it clears the focused
    // control, the skipped amount and the paused flag.
    val playbackToken = remember { mutableIntStateOf(0) }
    val pbFocus = remember { mutableStateOf<PlaybackSlot?>(null) }
    val pbPosition = remember { mutableLongStateOf(0L) }
    val pbSkipped = remember { mutableLongStateOf(0L) }
    // Each skip bumps it, so the skipped amount clears 1.2 s after the last skip rather than the
    // first.
    val pbSkipToken = remember { mutableIntStateOf(0) }
    val pbPlaying = remember { mutableStateOf(true) }
    val pbShowing = remember { mutableStateOf(true) }
    // The playlist the setup screen is given. First run and onDone leave it null.
    val editPlaylist = remember { mutableStateOf<Playlist?>(null) }
    val rootFocus = remember { FocusRequester() }
    val channelList = rememberLazyListState()
    val pickList = rememberLazyListState()
    val groupsList = rememberLazyListState()
    val recList = rememberLazyListState()

    // Rebuilt only when the sections or their expanded flags change. groupsIndex indexes into
    // these rows and, past them, into the rail.
    val menuRows = remember(sections, expanded) { vm.menuRows(sections, expanded) }
    val rowCount = menuRows.size
    // The rail's entries sit past the rows, so when the rows change (a group hidden or shown again),
    // a rail selection moves with them and a row selection stays on a row.
    val lastRowCount = remember { mutableIntStateOf(rowCount) }
    LaunchedEffect(rowCount) {
        val i = groupsIndex.intValue
        // Example: with 10 rows before and 12 now, a rail selection at 16 moves to 18, still the
        // Live tile (rowCount + 6). A row selection at 5 stays 5, and with 3 rows it is clamped to
        // 2. With no rows it becomes 0.
        groupsIndex.intValue = if (i > lastRowCount.intValue) i + rowCount - lastRowCount.intValue else i.coerceAtMost(max(rowCount - 1, 0))
        // Remembered for the next change, because the shift above needs the old count.
        lastRowCount.intValue = rowCount
    }
    // The groups rail's entries sit just past the rows; railTiles is their order on screen.
    val tileMovies = rowCount + 3
    val tileShows = rowCount + 4
    val tileSearch = rowCount + 5
    val tileLive = rowCount + 6
    // For 10 rows and both libraries non-empty, the rail reads 15, 16, 13, 14, 11, 12. A library
    // with nothing in it drops its tile from the order.
    val railTiles = listOfNotNull(
        tileSearch, tileLive, tileMovies.takeIf { movieCount > 0 }, tileShows.takeIf { showCount > 0 },
        rowCount + 1, rowCount + 2,
    )
    val m = mode.value
    // False in picture-in-picture, while a PIN, text or popup dialog is open, or on a screen
    // outside KEY_MODES. The effect below refocuses the root Box whenever it turns true.
    val weOwnKeys = !inPip && pinRequest == null && textInput.value == null && popup.value == null && m in KEY_MODES
    // remember caches the flag, so it is read again only when the tracks change or captionsTick is
    // bumped.
    val captionsOn = remember(tracksVersion, captionsTick.intValue) { vm.player.captionsOn }

    // Built anew on each composition. Plain values such as weOwnKeys, rowCount, settings and the
    // tile offsets are those current now, while the states are read when a key arrives.
    val handler = TvAppKeyHandler(
        ok, weOwnKeys, lastInput, multi, keyRepeat, mode, guide, menuRows, optionsReturn, optionsToken,
        visible, listIndex, vm, guidePrograms, menuChannel, menuProgram, recordings, recIndex,
        menuRecording, multiPicking, popup, multiPickIndex, groupsIndex, textInput, liveFocus, touchBar,
        activity, current, touchBarToken, captionsTick, digits, allChannels, bannerVisible,
        playbackTitle, pbSubtitle, playbackReturn, playbackToken, tileMovies, tileShows, tileSearch,
        tileLive, rowCount, browser, settings, scope, pbFocus, pbPosition, pbSkipped, pbSkipToken,
        pbPlaying, railTiles, pipSupported, shift, filter, groupsLastRow, groupsOpenedAt,
    )
    // Shared by the system Back handler and the on-screen close actions, so both follow goBack's
    // order of steps.
    val back = GoBack(
        vm, multi, settings, browser, mode, popup, textInput, multiPicking, guide, visible, current,
        filter, groupsIndex, groupsLastRow, groupsOpenedAt, menuRows, pbPosition, activity, touchBar,
        playbackReturn, optionsReturn, digits, bannerVisible, pbFocus, menuChannel, menuRecording,
    )
    val openGroups = OpenGroupsMenu(vm, filter, groupsIndex, groupsLastRow, groupsOpenedAt, mode)
    // Holds the states themselves, so a later call uses the channel playing at that moment.
    val enterMultiView = StartMultiView(multi, vm, current, multiPickIndex, mode, multiPicking)
    // The tick bump is needed because captionsOn above is cached.
    val toggleCaptions: () -> Unit = {
        vm.player.toggleCaptions()
        captionsTick.intValue++
    }
    // Saving the current mode first lets Back, a tap beside the panel and idle close return to the
    // screen Options was opened from. The token bump refreshes the track lists.
    val openOptions: () -> Unit = {
        optionsReturn.value = mode.value
        optionsToken.intValue++
        touchBar.value = false
        mode.value = Mode.OPTIONS
    }
    // Without picture-in-picture support, pip is null for both control bars.
    val pip = if (pipSupported) ({ SetTopBox.enterPip(activity) }) else null

    // Disabled in picture-in-picture, so Back there is left to the system.
    BackHandler(enabled = !inPip) { back() }

    // First run, or every playlist removed: the setup screen.
    val hasSource = loaded?.hasSource
    // hasSource is null until settings load, so nothing happens before then. An open Settings
    // screen is not interrupted, and editPlaylist is cleared so setup starts without a playlist.
    LaunchedEffect(hasSource) {
        if (hasSource == false && mode.value != Mode.SETTINGS) {
            editPlaylist.value = null
            mode.value = Mode.SETUP
        }
    }
    // Focus returns to the root Box, whose preview key handler then sees key events again.
    LaunchedEffect(weOwnKeys) { if (weOwnKeys) rootFocus.requestFocusOnAppear() }
    // Each channel change brings the banner up; it goes after five seconds.
    LaunchedEffect(bannerToken) { if (bannerToken > 0) bannerVisible.value = true }
    // Keyed on the token as well, so a channel change while the banner is up restarts the five
    // seconds.
    LaunchedEffect(bannerVisible.value, bannerToken) {
        if (bannerVisible.value) {
            delay(5_000)
            bannerVisible.value = false
        }
    }
    // Each new digit restarts the two seconds, so a number is committed two seconds after its last
    // digit. Clearing the digits cancels the commit.
    LaunchedEffect(digits.value) {
        if (digits.value.isNotEmpty()) {
            delay(2_000)
            commitDigits(vm, digits)
        }
    }
    // A new toast restarts the effect, and the clear names the id of the toast that was shown.
    LaunchedEffect(toast) {
        val shown = toast ?: return@LaunchedEffect
        delay(3_000)
        vm.clearToast(shown.id)
    }
    // Same pattern as the banner: the token restarts the six-second countdown while the bar stays
    // open.
    LaunchedEffect(touchBar.value, touchBarToken.intValue) {
        if (touchBar.value) {
            delay(6_000)
            touchBar.value = false
        }
    }
    // lastInput is read through snapshotFlow, so input restarts the timers without recomposing.
    LaunchedEffect(m, settings.idleCloseSeconds) {
        // With idleCloseSeconds at 30, a channel list left untouched for 30_000 ms closes. A value
        // of 0 or less turns idle close off.
        val seconds = settings.idleCloseSeconds
        // collectLatest cancels the pending delay on each new lastInput value. The effect restarts
        // when the mode changes, so only the mode in view can time out.
        if (seconds > 0 && m in IDLE_MODES) snapshotFlow { lastInput.longValue }.collectLatest {
            delay(seconds * 1_000L)
            // Options goes back to the screen it was opened from, and the other idle screens fall
            // back to live TV.
            mode.value = if (m == Mode.OPTIONS) optionsReturn.value else Mode.PLAYER
        }
    }
    LaunchedEffect(updatePrompt) {
        // In Options, optionsReturn already holds the screen Options came from, so it is kept and
        // the prompt later returns there.
        if (updatePrompt && mode.value != Mode.UPDATE) {
            if (mode.value != Mode.OPTIONS) optionsReturn.value = mode.value
            mode.value = Mode.UPDATE
        } else if (!updatePrompt && mode.value == Mode.UPDATE) mode.value = optionsReturn.value
    }
    // Also runs once at start, with the token at 0.
    LaunchedEffect(playbackToken.intValue) {
        pbFocus.value = null
        pbSkipped.longValue = 0
        pbPlaying.value = true
    }
    val inPlayback = m == Mode.PLAYBACK
    LaunchedEffect(inPlayback) {
        var ticks = 0
        // The effect restarts when inPlayback changes, so leaving playback cancels the loop at its
        // next delay.
        while (inPlayback) {
            val exo = vm.player.exo
            pbPosition.longValue = exo.currentPosition
            // An ended stream counts as not playing even while playWhenReady is still set.
            pbPlaying.value = exo.playWhenReady && exo.playbackState != Player.STATE_ENDED
            // The watch position is kept every ten seconds.
            if (++ticks % 20 == 0) vm.saveVodProgress()
            // Polling every 500 ms is why twenty ticks make the ten seconds.
            delay(500)
        }
    }
    LaunchedEffect(pbSkipToken.intValue) {
        delay(1_200)
        pbSkipped.longValue = 0
    }
    // The controls stay up four seconds after the last key or touch, and each new input restarts
    // that timer.
    LaunchedEffect(inPlayback) {
        if (inPlayback) snapshotFlow { lastInput.longValue }.collectLatest {
            pbShowing.value = true
            delay(4_000)
            pbShowing.value = false
        }
    }
    // The multi-view tiles are released when TvApp leaves composition, whatever mode it was in.
    DisposableEffect(Unit) { onDispose { multi.release() } }

    // Lets screens deep in the tree mark recording and locked channels without the sets being
    // passed down.
    CompositionLocalProvider(
        LocalRecordingChannels provides recordingChannels,
        LocalLockedChannels provides lockedChannels,
    ) {
        // focusRequester comes before focusable so rootFocus targets this Box. onPreviewKeyEvent
        // on this parent sees keys before any focused child does.
        Box(
            Modifier.fillMaxSize().background(Color.Black)
                .onPreviewKeyEvent(handler)
                .focusRequester(rootFocus).focusable()
                .pointerInput(Unit) { awaitPointerEventScope { watchLastInput(lastInput) } },
        ) {
            // The screen a dialog mode is shown over.
            val base = when (m) {
                // Example: a programme menu opened from the guide keeps the guide and its preview
                // box drawn under it, because base takes the stored playbackReturn.
                Mode.PROGRAM_MENU -> playbackReturn.value
                Mode.RECORDING_MENU -> Mode.RECORDINGS
                // The exit confirmation is reached only from the groups menu.
                Mode.EXIT_CONFIRM -> Mode.GROUPS
                Mode.UPDATE -> optionsReturn.value
                else -> m
            }
            val metrics = guideMetrics()
            // factory runs once and attaches the shared ExoPlayer. update runs on recomposition
            // and applies the scale setting, falling back to Fit for an index outside the list.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        isFocusable = false
                        // Blocking descendant focus keeps D-pad focus in Compose rather than
                        // inside the PlayerView.
                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                        player = vm.player.exo
                    }
                },
                update = { it.resizeMode = RESIZE_MODES.getOrElse(settings.videoScale) { RESIZE_MODES[0] } },
                // In the guide the video sits in its preview box.
                modifier = if (base == Mode.GUIDE && !inPip) {
                    Modifier.align(Alignment.TopEnd).padding(metrics.previewPadding)
                        .size(metrics.previewWidth, metrics.previewHeight)
                } else Modifier.fillMaxSize(),
            )
            // In picture-in-picture only the video is drawn, with no overlays, dialogs or toasts.
            if (!inPip) {
                // Touch on the picture: a tap shows the controls, a long press the channel list;
                // beside an open panel a tap closes it.
                Box(
                    Modifier.fillMaxSize().tap({
                        if (mode.value == Mode.PLAYER) {
                            // A long press opens the list on the playing channel. indexOfFirst
                            // gives -1 when that channel is not in the visible list, which becomes
                            // the first row.
                            listIndex.intValue = visible.value.indexOfFirst { it.id == current.value?.id }.coerceAtLeast(0)
                            mode.value = Mode.CHANNEL_LIST
                        }
                    }) {
                        // In any mode not listed here, a tap on the picture does nothing.
                        when (mode.value) {
                            Mode.PLAYER -> {
                                // Opening the touch bar also brings up the banner.
                                touchBar.value = !touchBar.value
                                if (touchBar.value) vm.showBanner()
                            }
                            Mode.CHANNEL_LIST, Mode.GROUPS -> mode.value = Mode.PLAYER
                            Mode.OPTIONS -> mode.value = optionsReturn.value
                            else -> Unit
                        }
                    },
                )
                // Chosen by base, so in a dialog mode the screen beneath it is still drawn.
                when (base) {
                    Mode.PLAYER -> {
                        val ch = current.value
                        if (ch != null && ch.id in recordingChannels) RecIndicator()
                        shift.value?.let { TimeshiftBadge(it, vm) }
                        // The third argument is the refresh message. Running and failed refreshes
                        // show theirs, and a finished refresh shows one only when no channels were
                        // loaded at all.
                        StatusMessage(
                            status, ch,
                            when (val r = refreshState) {
                                is RefreshState.Running -> r.message
                                is RefreshState.Failed -> r.message
                                is RefreshState.Done -> if (allChannels.value.isEmpty()) "No channels in your playlists" else null
                                RefreshState.Idle -> null
                            },
                        )
                        if (digits.value.isNotEmpty()) {
                            // toIntOrNull gives null for digits too long for an Int, and then no
                            // channel matches.
                            val number = digits.value.toIntOrNull()
                            NumberEntry(digits.value, allChannels.value.firstOrNull { it.number == number })
                        }
                        if (ch != null) {
                            val favorite = ch.id in favorites
                            val recording = ch.id in recordingChannels
                            // Null when the channel has no EPG id, and the overlays then get no
                            // programmes.
                            val programs = ch.epgId?.let { upcoming[it] }
                            val live = shift.value
                            // Only one overlay shows. The touch bar appears when the bar is open
                            // in touch mode, and the live controls when it is open otherwise. The
                            // banner appears only when the bar is closed.
                            when {
                                touchBar.value && touch -> TouchBar(
                                    favorite, recording, { vm.toggleFavorite(ch) }, vm::toggleRecordCurrent,
                                    toggleCaptions, live?.paused == true, live != null, vm::playPauseLive,
                                    vm::goLive, openOptions, pip, { enterMultiView() },
                                )
                                touchBar.value -> LiveControls(
                                    ch, nowAndNext(programs, now).first,
                                    System.currentTimeMillis() - vm.behindLiveMs(), timeFormat, favorite,
                                    recording, live?.paused == true, live != null, vm::playPauseLive,
                                    vm::goLive, vm::toggleRecordCurrent, { vm.toggleFavorite(ch) },
                                    openOptions, pip, { enterMultiView() }, toggleCaptions, captionsOn,
                                    liveFocus.value,
                                )
                                bannerVisible.value -> {
                                    // Stream details are cached per channel and read again when
                                    // the tracks change.
                                    val info = remember(tracksVersion, ch.id) { vm.player.streamInfo() }
                                    val captions = remember(tracksVersion) { vm.player.captionLanguages() }
                                    InfoBanner(
                                        ch, favorite, programs, now, timeFormat, info, captions,
                                        vpnState is VpnManager.State.On,
                                    )
                                }
                            }
                        }
                    }
                    Mode.CHANNEL_LIST -> {
                        LaunchedEffect(listIndex.intValue) {
                            // Keeps the selection about four rows below the top. For example,
                            // index 10 scrolls item 6 to the top, and the first rows scroll to 0.
                            if (visible.value.isNotEmpty()) channelList.scrollToItem(max(listIndex.intValue - 4, 0))
                        }
                        ChannelListPanel(
                            visible.value, listIndex.intValue, channelList, vm.filterTitle(filter.value, sections),
                            favorites, current.value?.id, upcoming, now,
                            onSelect = { i ->
                                visible.value.getOrNull(i)?.let {
                                    vm.tune(it)
                                    mode.value = Mode.PLAYER
                                }
                            },
                            onFavorite = { i -> visible.value.getOrNull(i)?.let(vm::toggleFavorite) },
                            onGroup = { delta ->
                                vm.cycleFilter(delta)
                                listIndex.intValue = 0
                            },
                        )
                    }
                    Mode.GUIDE -> {
                        // Built on each composition from the current states. The guide calls it
                        // for OK on a programme.
                        val onProgram = PickGuideProgram(
                            vm, mode, playbackTitle, pbSubtitle, playbackReturn, playbackToken, menuChannel, menuProgram,
                        )
                        // onMenu stores GUIDE as playbackReturn so closing the programme menu
                        // comes back here. onShift adds its amount to guideStart, and onNow moves
                        // focus and window to the clock.
                        GuideScreen(
                            guide, visible.value, guidePrograms.value, vm.filterTitle(filter.value, sections),
                            guideStart, now, current.value?.id, favorites, recordingKeys,
                            canCatchUp = { c, p -> vm.canCatchUp(c, p) },
                            timeFormat = timeFormat,
                            onTune = {
                                vm.tune(it)
                                mode.value = Mode.PLAYER
                            },
                            onProgram = { c, p -> onProgram(c, p) },
                            onMenu = { c, p ->
                                menuChannel.value = c
                                menuProgram.value = p
                                playbackReturn.value = Mode.GUIDE
                                mode.value = Mode.PROGRAM_MENU
                            },
                            onGroups = { openGroups() },
                            onShift = { vm.setGuideStart(guideStart + it) },
                            onNow = {
                                guide.focusTime = System.currentTimeMillis()
                                vm.setGuideStart(guide.focusTime)
                            },
                            onClose = { mode.value = Mode.PLAYER },
                        )
                    }
                    Mode.GROUPS -> {
                        val pick = PickGroupsMenuEntry(
                            rowCount, tileMovies, tileShows, tileSearch, tileLive, menuRows, vm, guide, browser,
                            mode, multi, current, groupsIndex, multiPicking, listIndex, settings,
                        )
                        GroupsPanel(
                            menuRows, counts, filter.value, groupsIndex.intValue, groupsList,
                            recordings.value.size, movieCount, showCount, onSelect = { pick(it) },
                        )
                    }
                    Mode.RECORDINGS -> {
                        // Keeps the selection inside the list after a recording is removed. An
                        // empty list leaves it at 0.
                        LaunchedEffect(recordings.value.size) {
                            recIndex.intValue = recIndex.intValue.coerceIn(0, max(recordings.value.lastIndex, 0))
                        }
                        val play = PlayOrTuneRecording(
                            scope, vm, mode, playbackTitle, pbSubtitle, playbackToken, playbackReturn, menuRecording,
                        )
                        RecordingsScreen(
                            recordings.value, recIndex.intValue, recList,
                            onPlay = { play(it) },
                            onMenu = {
                                menuRecording.value = it
                                mode.value = Mode.RECORDING_MENU
                            },
                        )
                    }
                    Mode.PLAYBACK -> {
                        val exo = vm.player.exo
                        // An unknown or non-positive duration is passed on as 0.
                        val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
                        (status as? PlayerStatus.Error)?.let { StatusMessage(it, null, it.message) }
                        // Recordings get the simple overlay, shown while the controls are up or
                        // playback is paused. Everything else gets the full controls, which also
                        // stay up while one of them has focus.
                        if (playbackReturn.value == Mode.RECORDINGS) {
                            if (pbShowing.value || !pbPlaying.value) PlaybackOverlay(
                                playbackTitle.value, pbPosition.longValue, duration, pbPlaying.value,
                                onToggle = { playbackToggle(vm, pbPlaying) },
                                onSeek = { playbackSeek(vm, pbPosition, pbSkipped, pbSkipToken, it) },
                                onClose = { back() },
                            )
                        } else PlaybackControls(
                            PlaybackUi(
                                playbackTitle.value, pbSubtitle.value, pbPosition.longValue, duration,
                                exo.bufferedPosition, pbPlaying.value, status is PlayerStatus.Buffering,
                                exo.playbackState == Player.STATE_ENDED, pbSkipped.longValue,
                            ),
                            showing = pbShowing.value || pbFocus.value != null,
                            onToggle = { playbackToggle(vm, pbPlaying) },
                            onSeek = { playbackSeek(vm, pbPosition, pbSkipped, pbSkipToken, it) },
                            onSeekTo = {
                                exo.seekTo(it)
                                pbPosition.longValue = it
                            },
                            onOptions = openOptions,
                            onClose = { back() },
                            onCaptions = toggleCaptions,
                            captionsOn = captionsOn,
                            focused = pbFocus.value,
                        )
                    }
                    Mode.OPTIONS -> {
                        // Cached until Options is reopened, a track is picked, or the tracks
                        // change.
                        val tracks = remember(optionsToken.intValue, tracksVersion) {
                            listOf(vm.player.videoTracks(), vm.player.audioTracks(), vm.player.subtitleTracks())
                        }
                        val ch = current.value
                        // The record, favourite and multi-view actions appear only when Options
                        // was opened from live TV with a channel playing.
                        OptionsPanel(
                            actions = if (optionsReturn.value == Mode.PLAYER && ch != null) listOf(
                                DialogAction(if (ch.id in recordingChannels) "Stop recording" else "Record") {
                                    vm.toggleRecordCurrent()
                                    mode.value = Mode.PLAYER
                                },
                                DialogAction(if (ch.id in favorites) "Remove from favourites" else "Add to favourites") {
                                    vm.toggleFavorite(ch)
                                    mode.value = Mode.PLAYER
                                },
                                DialogAction("Multi-view") { enterMultiView() },
                            ) else emptyList(),
                            quality = tracks[0],
                            onQuality = {
                                vm.player.select(C.TRACK_TYPE_VIDEO, it)
                                optionsToken.intValue++
                            },
                            audio = tracks[1],
                            subtitles = tracks[2],
                            selectedScale = settings.videoScale,
                            onAudio = {
                                vm.player.select(C.TRACK_TYPE_AUDIO, it)
                                optionsToken.intValue++
                            },
                            onSubtitle = {
                                vm.player.select(C.TRACK_TYPE_TEXT, it)
                                optionsToken.intValue++
                                captionsTick.intValue++
                            },
                            onScale = { vm.setVideoScale(it) },
                        )
                    }
                    // Editing a playlist from Settings opens setup on that playlist.
                    Mode.SETTINGS -> SettingsScreen(vm, textInput) {
                        editPlaylist.value = it
                        mode.value = Mode.SETUP
                    }
                    // The second argument is true when no source exists yet. onDone clears the
                    // edited playlist, returns to live TV and shows the banner.
                    Mode.SETUP -> SetupScreen(
                        editPlaylist.value, !settings.hasSource, refreshState, vm,
                        onDone = {
                            editPlaylist.value = null
                            mode.value = Mode.PLAYER
                            vm.showBanner()
                        },
                        onNetwork = { mode.value = Mode.SETTINGS },
                    )
                    Mode.MULTIVIEW -> {
                        // A long press on a tile turns its menu into the popup, drawn in the
                        // dialog slot below.
                        MultiViewScreen(
                            multi,
                            onTileTap = { multi.select(it) },
                            onTileLongPress = {
                                popup.value = multiViewMenu(it, multi, vm, mode, popup, multiPicking, multiPickIndex, visible)
                            },
                        )
                        // The channel picker of the tile being filled.
                        if (multiPicking.value) {
                            // Same four-row scroll offset as the channel list.
                            LaunchedEffect(multiPickIndex.intValue) {
                                if (visible.value.isNotEmpty()) pickList.scrollToItem(max(multiPickIndex.intValue - 4, 0))
                            }
                            // The picker highlights no playing channel (null). Any pick closes it,
                            // even a stale index that assigns nothing.
                            ChannelListPanel(
                                visible.value, multiPickIndex.intValue, pickList, vm.filterTitle(filter.value, sections),
                                favorites, null, upcoming, now,
                                onSelect = { i ->
                                    visible.value.getOrNull(i)?.let { multi.assign(vm, multi.pickTarget, it) }
                                    multiPicking.value = false
                                },
                                onFavorite = { i -> visible.value.getOrNull(i)?.let(vm::toggleFavorite) },
                                onGroup = { delta ->
                                    vm.cycleFilter(delta)
                                    multiPickIndex.intValue = 0
                                },
                            )
                        }
                    }
                    Mode.VOD -> {
                        // Titles start through pickLibraryTitle, which may first ask whether to
                        // resume.
                        val play = PickLibraryTitle(
                            scope, vm, mode, playbackTitle, pbSubtitle, playbackReturn, playbackToken, popup,
                        )
                        VodScreen(browser, vm) { item, show -> play(item, show) }
                    }
                    Mode.SEARCH -> {
                        // The formatter is wrapped because pickSearchHit takes an untyped one. The
                        // wrapper casts the value back to Long.
                        val pick = PickSearchHit(
                            { timeFormat(it as Long) }, nowState, vm, mode, playbackTitle, pbSubtitle,
                            playbackReturn, touchBar, playbackToken, menuChannel, menuProgram,
                        )
                        // The last argument is false while the programme menu is open over the
                        // search, because base stays SEARCH but m does not.
                        GuideSearchScreen(search, vm, now, recordingKeys, timeFormat, m == Mode.SEARCH) { pick(it) }
                    }
                    else -> Unit
                }

                // Picked by m rather than base. Each dialog mode draws its own menu, and any other
                // mode shows the popup, if one is set.
                val dialog = when (m) {
                    // A programme menu with no channel set shows no dialog.
                    Mode.PROGRAM_MENU -> menuChannel.value?.let { ch ->
                        programMenu(
                            ch, menuProgram.value, vm, recordingKeys, favorites, timeFormat, mode,
                            playbackTitle, pbSubtitle, playbackToken, playbackReturn, popup, textInput,
                        )
                    }
                    Mode.RECORDING_MENU -> menuRecording.value?.let { r ->
                        val play = PlayMenuRecording(
                            r, scope, vm, mode, playbackTitle, pbSubtitle, playbackToken, playbackReturn, menuRecording,
                        )
                        val close = { mode.value = Mode.RECORDINGS }
                        // Play appears only when a file exists. Active recordings offer cancel
                        // (when scheduled) or stop, the rest offer delete, and each action returns
                        // to the list.
                        Popup(r.title, r.channelName, listOfNotNull(
                            if (r.filePath != null) DialogAction("Play") { play() } else null,
                            if (r.status in RecStatus.ACTIVE) {
                                DialogAction(if (r.status == RecStatus.SCHEDULED) "Cancel recording" else "Stop recording") {
                                    vm.stopRecording(r)
                                    close()
                                }
                            } else DialogAction("Delete") {
                                vm.deleteRecording(r)
                                close()
                            },
                            DialogAction("Close", close),
                        ))
                    }
                    // A second Back in this mode exits as well, through goBack.
                    Mode.EXIT_CONFIRM -> Popup(
                        "Exit Channelbox?", "Press Back again to exit",
                        listOf(DialogAction("Exit") { activity.finish() }, DialogAction("Cancel") { mode.value = Mode.GROUPS }),
                    )
                    Mode.UPDATE -> updatePopup(update, vm)
                    else -> popup.value
                }
                // key resets the dialog's own state whenever the mode or the popup changes.
                dialog?.let { key(m, popup.value) { ActionDialog(it.title, it.subtitle, it.actions) } }
                // The input is cleared before onSave runs, so a callback that opens another text
                // input is not wiped out.
                textInput.value?.let { t ->
                    TextInputDialog(
                        t.title, t.initial, t.hint, t.numeric,
                        onSave = {
                            textInput.value = null
                            t.onSave(it)
                        },
                        onCancel = { textInput.value = null },
                    )
                }
                // Keyed by the request, so each new PIN request starts with a fresh dialog.
                pinRequest?.let { key(it) { PinDialog(it.title, it.setup, vm::submitPin, vm::cancelPin) } }
                // Drawn last, so it sits on top of every dialog.
                toast?.let { ToastMessage(it.text) }
            }
        }
    }
}

/** The actions of a guide programme (or of a channel with none). */
private fun programMenu(
    channel: ChannelEntity,
    program: ProgramEntity?,
    vm: TvViewModel,
    recordingKeys: Set<String>,
    favorites: Set<String>,
    timeFormat: (Long) -> String,
    mode: MutableState<Mode>,
    playbackTitle: MutableState<String>,
    pbSubtitle: MutableState<String?>,
    playbackToken: MutableIntState,
    playbackReturn: MutableState<Mode>,
    popup: MutableState<Popup?>,
    textInput: MutableState<TextInput?>,
): Popup {
    // The clock is read once, when the menu is built, and the offered actions reflect that moment.
    val now = System.currentTimeMillis()
    // Returns to playbackReturn, which the opener set to the screen under the menu.
    val close = { mode.value = playbackReturn.value }
    val actions = buildList {
        // Example for a 20:00–21:00 programme: at 20:30 the menu offers Watch and Record. At
        // exactly 21:00, stop <= now, so both drop out and catch-up may appear. A channel without
        // a programme offers Watch, favourites, options and Close.
        if (program == null || now in program.start until program.stop) add(DialogAction("Watch") {
            vm.tune(channel)
            mode.value = Mode.PLAYER
        })
        if (program != null && program.stop <= now && vm.canCatchUp(channel, program)) {
            // Built here and run only if chosen.
            val catchUp = PlayProgramCatchUp(
                channel, program, vm, mode, playbackTitle, pbSubtitle, playbackToken, playbackReturn,
            )
            add(DialogAction("Watch catch-up") { catchUp() })
        }
        if (program != null && program.stop > now) {
            // A recording is matched by channel id plus programme start time.
            val recording = TvViewModel.recordingKey(channel.id, program.start) in recordingKeys
            add(DialogAction(if (recording) "Cancel recording" else "Record") {
                vm.toggleRecordProgram(channel, program)
                close()
            })
        }
        add(DialogAction(if (channel.id in favorites) "Remove from favourites" else "Add to favourites") {
            vm.toggleFavorite(channel)
            close()
        })
        add(DialogAction("Channel options") {
            // close runs first because in PROGRAM_MENU the dialog slot shows this menu. The
            // channel popup can appear only once the mode has gone back.
            close()
            popup.value = channelMenu(channel, vm, popup, textInput)
        })
        add(DialogAction("Close", close))
    }
    // Without a programme, the title is the channel name and there is no subtitle.
    return Popup(
        program?.title ?: channel.name,
        program?.let { "${timeFormat(it.start)} – ${timeFormat(it.stop)}  ·  ${channel.name}" },
        actions,
    )
}

/** The update prompt for the update state. */
private fun updatePopup(state: TvViewModel.UpdateState, vm: TvViewModel): Popup = when (state) {
    is TvViewModel.UpdateState.Available -> Popup(
        "Channelbox ${state.release.version} is available", state.release.title.takeIf { it.isNotBlank() },
        listOf(
            DialogAction("Update now", vm::startUpdate),
            DialogAction("Skip this version") { vm.dismissUpdate(true) },
            DialogAction("Later") { vm.dismissUpdate(false) },
        ),
    )
    is TvViewModel.UpdateState.Downloading -> Popup(
        "Downloading ${state.release.version}… ${state.percent}%", null,
        listOf(DialogAction("Hide") { vm.dismissUpdate(false) }),
    )
    is TvViewModel.UpdateState.Failed -> Popup(
        "The update didn't work", state.message, listOf(DialogAction("Close") { vm.dismissUpdate(false) }),
    )
    else -> Popup("Checking for updates…", null, listOf(DialogAction("Close") { vm.dismissUpdate(false) }))
}

/** Opens the groups menu on the row of the active filter. */
@Suppress("UNCHECKED_CAST")
internal fun openGroupsMenu(
    vm: TvViewModel,
    filter: State<*>,
    groupsIndex: MutableIntState,
    groupsLastRow: MutableIntState,
    groupsOpenedAt: MutableLongState,
    mode: MutableState<*>,
) {
    // The filter state is untyped here and is cast back to the ChannelFilter it holds.
    val active = filter.value as ChannelFilter
    // Selects the row of the active filter among the rows from vm.revealInMenu. If no item
    // matches, the menu opens on row 0.
    val row = vm.revealInMenu(active).indexOfFirst { it is MenuRow.Item && it.filter == active }.coerceAtLeast(0)
    groupsIndex.intValue = row
    // Also stored as the last row, so Back from the rail lands here.
    groupsLastRow.intValue = row
    // The uptime at which the menu opened is recorded for the key handler.
    groupsOpenedAt.longValue = SystemClock.uptimeMillis()
    (mode as MutableState<Mode>).value = Mode.GROUPS
}

/**
 * A pick in the groups menu at [index]: a header opens or closes its section, a group becomes the
 * filter and opens its channel list, and the rail entries open their screens.
 */
@Suppress("UNCHECKED_CAST")
internal fun pickGroupsMenuEntry(
    rowCount: Int,
    tileMovies: Int,
    tileShows: Int,
    tileSearch: Int,
    tileLive: Int,
    menuRows: List<*>,
    vm: TvViewModel,
    guide: GuideState,
    browser: VodBrowser,
    mode: MutableState<*>,
    multi: MultiViewState,
    current: State<*>,
    groupsIndex: MutableIntState,
    multiPicking: MutableState<*>,
    listIndex: MutableIntState,
    settings: AppSettings,
    index: Int,
) {
    val mode = mode as MutableState<Mode>
    // The picked index becomes the selection, whatever the pick then opens.
    groupsIndex.intValue = index
    // Indexes below rowCount are rows. The rest are the rail offsets set up in TvApp, and rowCount
    // itself matches no branch.
    when (index) {
        in 0 until rowCount -> when (val row = menuRows[index] as MenuRow) {
            is MenuRow.Header -> if (row.collapsible) vm.toggleSection(row.key)
            is MenuRow.Item -> {
                vm.setFilter(row.filter)
                val playing = (current.value as ChannelEntity?)?.id
                // Worked out from the filter just picked rather than from the visible-channel
                // state. It lands on the playing channel, or on row 0, and the guide gets the same
                // row.
                listIndex.intValue = visibleChannels(vm.allChannels.value, vm.favorites.value, row.filter)
                    .indexOfFirst { it.id == playing }.coerceAtLeast(0)
                guide.row = listIndex.intValue
                mode.value = Mode.CHANNEL_LIST
            }
        }
        rowCount + 1 -> mode.value = Mode.RECORDINGS
        // With pinForSettings on, Settings opens only from the PIN callback.
        rowCount + 2 -> if (settings.pinForSettings) {
            vm.requirePin("Enter your PIN to open Settings") { mode.value = Mode.SETTINGS }
        } else mode.value = Mode.SETTINGS
        // Both library tiles enter the library, and only the kind opened differs.
        tileMovies, tileShows -> {
            vm.enterLibrary()
            browser.open(if (index == tileMovies) "movie" else "series")
            mode.value = Mode.VOD
        }
        tileSearch -> mode.value = Mode.SEARCH
        tileLive -> {
            (multiPicking as MutableState<Boolean>).value = false
            vm.leaveLibrary()
            // Live returns to multi-view while tiles are still set up, otherwise to the player.
            mode.value = if (multi.count > 0) Mode.MULTIVIEW else Mode.PLAYER
        }
    }
}

/** Plays [program]'s catch-up from the archive. */
@Suppress("UNCHECKED_CAST")
internal fun playProgramCatchUp(
    channel: ChannelEntity,
    program: ProgramEntity,
    vm: TvViewModel,
    mode: MutableState<*>,
    playbackTitle: MutableState<*>,
    pbSubtitle: MutableState<*>,
    playbackToken: MutableIntState,
    playbackReturn: MutableState<*>,
) {
    val mode = mode as MutableState<Mode>
    // When catch-up can't start, only a toast is shown and the mode stays as it was.
    if (!vm.playCatchUp(channel, program)) {
        vm.showToast("Catch-up isn't available for this programme")
        return
    }
    // From the programme menu, playback goes back where the menu would have.
    if (mode.value != Mode.PROGRAM_MENU) (playbackReturn as MutableState<Mode>).value = mode.value
    (playbackTitle as MutableState<String>).value = program.title
    (pbSubtitle as MutableState<String?>).value = channel.name
    // Bumped before the switch so the playback effect resets the controls for this programme.
    playbackToken.intValue++
    mode.value = Mode.PLAYBACK
}

/**
 * Back: closes what is open, one step at a time. On the groups menu it follows the Back-button
 * setting; in the player it opens the groups menu.
 */
@Suppress("UNCHECKED_CAST")
internal fun goBack(
    vm: TvViewModel,
    multi: MultiViewState,
    settings: AppSettings,
    browser: VodBrowser,
    mode: MutableState<*>,
    popup: MutableState<*>,
    textInput: MutableState<*>,
    multiPicking: MutableState<*>,
    guide: GuideState,
    visible: State<*>,
    current: State<*>,
    filter: State<*>,
    groupsIndex: MutableIntState,
    groupsLastRow: MutableIntState,
    groupsOpenedAt: MutableLongState,
    menuRows: List<*>,
    pbPosition: MutableLongState,
    activity: Activity,
    touchBar: MutableState<*>,
    playbackReturn: MutableState<*>,
    optionsReturn: MutableState<*>,
    digits: MutableState<*>,
    bannerVisible: MutableState<*>,
    pbFocus: MutableState<*>,
    menuChannel: MutableState<*>,
    menuRecording: MutableState<*>,
) {
    val mode = mode as MutableState<Mode>
    val multiPicking = multiPicking as MutableState<Boolean>
    // One Back closes one thing, in this order: PIN dialog, text input, popup, then the current
    // screen.
    when {
        vm.pinRequest.value != null -> vm.cancelPin()
        textInput.value != null -> (textInput as MutableState<TextInput?>).value = null
        popup.value != null -> (popup as MutableState<Popup?>).value = null
        else -> when (mode.value) {
            Mode.PLAYER -> when {
                (digits.value as String).isNotEmpty() -> (digits as MutableState<String>).value = ""
                touchBar.value == true -> (touchBar as MutableState<Boolean>).value = false
                else -> {
                    (bannerVisible as MutableState<Boolean>).value = false
                    openGroupsMenu(vm, filter, groupsIndex, groupsLastRow, groupsOpenedAt, mode)
                }
            }
            // Example with 10 rows: Back at rail index 15 returns to groupsLastRow, clamped to
            // 0..9.
            Mode.GROUPS -> when {
                // From the rail, Back first returns to the rows.
                groupsIndex.intValue >= menuRows.size && menuRows.isNotEmpty() ->
                    groupsIndex.intValue = groupsLastRow.intValue.coerceIn(0, menuRows.size - 1)
                settings.backAction == BackAction.EXIT -> activity.finish()
                settings.backAction == BackAction.ASK_EXIT -> mode.value = Mode.EXIT_CONFIRM
                else -> {
                    // When the Back action is neither exit choice, guide.open is given the visible
                    // channels and the playing channel's id.
                    guide.open(visible.value as List<ChannelEntity>, (current.value as ChannelEntity?)?.id, vm)
                    mode.value = Mode.GUIDE
                }
            }
            // Back while the exit confirmation is up exits.
            Mode.EXIT_CONFIRM -> activity.finish()
            Mode.CHANNEL_LIST, Mode.GUIDE -> mode.value = Mode.PLAYER
            Mode.OPTIONS -> mode.value = optionsReturn.value as Mode
            Mode.PROGRAM_MENU -> {
                (menuChannel as MutableState<ChannelEntity?>).value = null
                // Returns to the screen the menu was opened from.
                mode.value = playbackReturn.value as Mode
            }
            Mode.RECORDING_MENU -> {
                (menuRecording as MutableState<RecordingEntity?>).value = null
                mode.value = Mode.RECORDINGS
            }
            // The mode is not changed here. The updatePrompt effect in TvApp goes back to
            // optionsReturn once updatePrompt turns false.
            Mode.UPDATE -> vm.dismissUpdate(false)
            Mode.RECORDINGS, Mode.SEARCH -> mode.value = Mode.GROUPS
            // Without a source, Settings leads back to setup, and Back on setup then finishes the
            // activity.
            Mode.SETTINGS -> mode.value = if (settings.hasSource) Mode.GROUPS else Mode.SETUP
            Mode.SETUP -> if (settings.hasSource) mode.value = Mode.SETTINGS else activity.finish()
            // An open show closes first, and a second Back leaves the library.
            Mode.VOD -> if (browser.show != null) browser.closeShow() else {
                vm.leaveLibrary()
                mode.value = Mode.GROUPS
            }
            // A focused control loses focus first, and the next Back stops playback.
            Mode.PLAYBACK -> if (pbFocus.value != null) (pbFocus as MutableState<PlaybackSlot?>).value = null else {
                vm.stopVod()
                pbPosition.longValue = 0
                val back = playbackReturn.value as Mode
                // The library stays quiet; elsewhere live TV comes back.
                if (back == Mode.VOD) vm.player.stop() else vm.resumeLive()
                mode.value = back
            }
            // An open picker closes first. The next Back releases the tiles and resumes live TV.
            Mode.MULTIVIEW -> if (multiPicking.value) multiPicking.value = false else {
                multi.release()
                vm.resumeLive()
                mode.value = Mode.PLAYER
            }
        }
    }
}

/**
 * Plays a recording; one with nothing on disk yet (a scheduled one) tunes its channel instead.
 */
@Suppress("UNCHECKED_CAST")
internal fun playOrTuneRecording(
    scope: CoroutineScope,
    vm: TvViewModel,
    mode: MutableState<*>,
    playbackTitle: MutableState<*>,
    pbSubtitle: MutableState<*>,
    playbackToken: MutableIntState,
    playbackReturn: MutableState<*>,
    menuRecording: MutableState<*>,
    recording: RecordingEntity,
) {
    val mode = mode as MutableState<Mode>
    (menuRecording as MutableState<RecordingEntity?>).value = null
    // With no file yet, the channel is looked up in a coroutine. A recording whose channel is not
    // found only gets a toast.
    if (recording.filePath == null) {
        scope.launch {
            val channel = vm.channelOf(recording)
            if (channel == null) vm.showToast("Nothing recorded yet")
            else {
                vm.tune(channel)
                mode.value = Mode.PLAYER
            }
        }
        return
    }
    // playbackReturn RECORDINGS gives the playback screen the simple overlay and sends Back to the
    // list.
    vm.playRecording(recording)
    (playbackTitle as MutableState<String>).value = recording.title
    (pbSubtitle as MutableState<String?>).value = recording.channelName
    (playbackReturn as MutableState<Mode>).value = Mode.RECORDINGS
    playbackToken.intValue++
    mode.value = Mode.PLAYBACK
}

/** The recording menu's Play. */
internal fun playMenuRecording(
    recording: RecordingEntity,
    scope: CoroutineScope,
    vm: TvViewModel,
    mode: MutableState<*>,
    playbackTitle: MutableState<*>,
    pbSubtitle: MutableState<*>,
    playbackToken: MutableIntState,
    playbackReturn: MutableState<*>,
    menuRecording: MutableState<*>,
) = playOrTuneRecording(scope, vm, mode, playbackTitle, pbSubtitle, playbackToken, playbackReturn, menuRecording, recording)

/**
 * A guide-search pick: a programme on now is tuned, a past one plays its catch-up where there is
 * one, anything else opens the programme menu.
 */
@Suppress("UNCHECKED_CAST")
internal fun pickSearchHit(
    timeFormat: (Any?) -> Any?,
    now: State<*>,
    vm: TvViewModel,
    mode: MutableState<*>,
    playbackTitle: MutableState<*>,
    pbSubtitle: MutableState<*>,
    playbackReturn: MutableState<*>,
    touchBar: MutableState<*>,
    playbackToken: MutableIntState,
    menuChannel: MutableState<*>,
    menuProgram: MutableState<*>,
    hit: TvViewModel.GuideHit,
) {
    val mode = mode as MutableState<Mode>
    val program = hit.program
    // Uses the now state rather than the system clock that pickGuideProgram reads.
    val time = now.value as Long
    when {
        // A programme on now closes the touch bar and tunes its channel.
        time in program.start until program.stop -> {
            (touchBar as MutableState<Boolean>).value = false
            vm.tune(hit.channel)
            mode.value = Mode.PLAYER
        }
        program.stop <= time && vm.canCatchUp(hit.channel, program) -> {
            // playProgramCatchUp sets the subtitle to the channel name, and the next line replaces
            // it with name and start time, so the order matters. Since the mode is SEARCH,
            // playback returns to the search.
            playProgramCatchUp(hit.channel, program, vm, mode, playbackTitle, pbSubtitle, playbackToken, playbackReturn)
            (pbSubtitle as MutableState<String?>).value = "${hit.channel.name}  ·  ${timeFormat(program.start)}"
        }
        else -> {
            (menuChannel as MutableState<ChannelEntity?>).value = hit.channel
            (menuProgram as MutableState<ProgramEntity?>).value = program
            (playbackReturn as MutableState<Mode>).value = Mode.SEARCH
            // Programmes still to come, or past ones without catch-up, open the menu, and Close
            // returns to the search.
            mode.value = Mode.PROGRAM_MENU
        }
    }
}

/** A title picked in the library: asks whether to resume when it was left part-way. */
@Suppress("UNCHECKED_CAST")
internal fun pickLibraryTitle(
    scope: CoroutineScope,
    vm: TvViewModel,
    mode: MutableState<*>,
    playbackTitle: MutableState<*>,
    pbSubtitle: MutableState<*>,
    playbackReturn: MutableState<*>,
    playbackToken: MutableIntState,
    popup: MutableState<*>,
    item: VodEntity,
    show: VodEntity?,
) {
    // vodResumeAt runs in the scope. A title with no stored position (null) plays from the start
    // with no question.
    scope.launch {
        val at = vm.vodResumeAt(item)
        if (at == null) {
            playLibraryTitle(item, show, 0L, vm, mode, playbackTitle, pbSubtitle, playbackReturn, playbackToken, popup)
            return@launch
        }
        // Both choices are built up front, and either one clears the popup as it plays.
        val resume = PlayLibraryTitle(
            item, show, at, vm, mode, playbackTitle, pbSubtitle, playbackReturn, playbackToken, popup,
        )
        val fromStart = PlayLibraryTitle(
            item, show, 0L, vm, mode, playbackTitle, pbSubtitle, playbackReturn, playbackToken, popup,
        )
        (popup as MutableState<Popup?>).value = Popup(
            item.title, "Stopped at ${formatClock(at)}",
            listOf(DialogAction("Resume") { resume() }, DialogAction("Start over") { fromStart() }),
        )
    }
}

/** Plays a library title (an episode with its [show]) from [startAt]. */
@Suppress("UNCHECKED_CAST")
internal fun playLibraryTitle(
    item: VodEntity,
    show: VodEntity?,
    startAt: Long,
    vm: TvViewModel,
    mode: MutableState<*>,
    playbackTitle: MutableState<*>,
    pbSubtitle: MutableState<*>,
    playbackReturn: MutableState<*>,
    playbackToken: MutableIntState,
    popup: MutableState<*>,
) {
    (popup as MutableState<Popup?>).value = null
    // The popup is cleared before this check, so a missing stream closes the resume question and
    // then only shows a toast.
    if (item.url == null) {
        vm.showToast("This title has no stream")
        return
    }
    // For an episode, the title is the show's and the subtitle reads like S1 E3 · episode title. A
    // film's subtitle is its year.
    vm.playVod(item, startAt, show?.id)
    (playbackTitle as MutableState<String>).value = show?.title ?: item.title
    (pbSubtitle as MutableState<String?>).value =
        if (show != null) "S${item.season} E${item.episode}  ·  ${item.title}" else item.year
    (playbackReturn as MutableState<Mode>).value = Mode.VOD
    playbackToken.intValue++
    (mode as MutableState<Mode>).value = Mode.PLAYBACK
}

/** Enters multi-view with the channel being watched in the first tile. */
@Suppress("UNCHECKED_CAST")
internal fun startMultiView(
    multi: MultiViewState,
    vm: TvViewModel,
    current: State<*>,
    multiPickIndex: MutableIntState,
    mode: MutableState<*>,
    multiPicking: MutableState<*>,
) {
    // A null current channel is passed to multi.start as it is.
    multi.start(vm, current.value as ChannelEntity?)
    // The picker is reset to the top and closed, so multi-view opens on its tiles.
    multi.hintToken++
    multiPickIndex.intValue = 0
    (multiPicking as MutableState<Boolean>).value = false
    (mode as MutableState<Mode>).value = Mode.MULTIVIEW
}

/**
 * OK on a guide programme: on now it tunes, a past one plays its catch-up where there is one,
 * anything else opens the programme menu.
 */
@Suppress("UNCHECKED_CAST")
internal fun pickGuideProgram(
    vm: TvViewModel,
    mode: MutableState<*>,
    playbackTitle: MutableState<*>,
    pbSubtitle: MutableState<*>,
    playbackReturn: MutableState<*>,
    playbackToken: MutableIntState,
    menuChannel: MutableState<*>,
    menuProgram: MutableState<*>,
    channel: ChannelEntity,
    program: ProgramEntity,
) {
    val mode = mode as MutableState<Mode>
    // The system clock is read at the moment of OK.
    val now = System.currentTimeMillis()
    when {
        now in program.start until program.stop -> {
            vm.tune(channel)
            mode.value = Mode.PLAYER
        }
        program.stop <= now && vm.canCatchUp(channel, program) ->
            playProgramCatchUp(channel, program, vm, mode, playbackTitle, pbSubtitle, playbackToken, playbackReturn)
        else -> {
            (menuChannel as MutableState<ChannelEntity?>).value = channel
            (menuProgram as MutableState<ProgramEntity?>).value = program
            (playbackReturn as MutableState<Mode>).value = mode.value
            // playbackReturn takes the mode in view, so closing the menu comes back to it.
            mode.value = Mode.PROGRAM_MENU
        }
    }
}
