/*
 * Decides, for each Compose key event, whether the app consumes it, acting as a plain function
 * from KeyEvent to Boolean. Every event first stamps lastInput with the uptime clock and then
 * takes exactly one of three paths. The rest of an OK long-press that the OkKeyTracker has already
 * reported is consumed. When weOwnKeys is false, keys pass through, except Back, which goes to the
 * activity's back dispatcher. Otherwise the event and all the shared Compose state held here go to
 * handleKey. The tracker's armed and longFired flags are set elsewhere, and this handler only
 * clears them.
 */
package io.github.ixdenor.channelbox.ui

import android.os.SystemClock
import androidx.compose.ui.input.key.KeyEvent
import io.github.ixdenor.channelbox.data.AppSettings

/**
 * Application-level key handler of TvApp.
 */
internal class TvAppKeyHandler(
    private val ok: OkKeyTracker,
    private val weOwnKeys: Boolean,
    private val lastInput: androidx.compose.runtime.MutableLongState,
    private val multi: MultiViewState,
    private val keyRepeat: kotlin.jvm.internal.Ref.IntRef,
    private val mode: androidx.compose.runtime.MutableState<Mode>,
    private val guide: GuideState,
    private val menuRows: List<MenuRow>,
    private val optionsReturn: androidx.compose.runtime.MutableState<Mode>,
    private val optionsToken: androidx.compose.runtime.MutableIntState,
    private val visible: androidx.compose.runtime.State<List<io.github.ixdenor.channelbox.data.ChannelEntity>>,
    private val listIndex: androidx.compose.runtime.MutableIntState,
    private val vm: TvViewModel,
    private val guidePrograms: androidx.compose.runtime.State<Map<String, List<io.github.ixdenor.channelbox.data.ProgramEntity>>>,
    private val menuChannel: androidx.compose.runtime.MutableState<io.github.ixdenor.channelbox.data.ChannelEntity?>,
    private val menuProgram: androidx.compose.runtime.MutableState<io.github.ixdenor.channelbox.data.ProgramEntity?>,
    private val recordings: androidx.compose.runtime.State<List<io.github.ixdenor.channelbox.data.RecordingEntity>>,
    private val recIndex: androidx.compose.runtime.MutableIntState,
    private val menuRecording: androidx.compose.runtime.MutableState<io.github.ixdenor.channelbox.data.RecordingEntity?>,
    private val multiPicking: androidx.compose.runtime.MutableState<Boolean>,
    private val popup: androidx.compose.runtime.MutableState<Popup?>,
    private val multiPickIndex: androidx.compose.runtime.MutableIntState,
    private val groupsIndex: androidx.compose.runtime.MutableIntState,
    private val textInput: androidx.compose.runtime.MutableState<TextInput?>,
    private val liveFocus: androidx.compose.runtime.MutableState<LiveSlot>,
    private val touchBar: androidx.compose.runtime.MutableState<Boolean>,
    private val activity: android.app.Activity,
    private val current: androidx.compose.runtime.State<io.github.ixdenor.channelbox.data.ChannelEntity?>,
    private val touchBarToken: androidx.compose.runtime.MutableIntState,
    private val captionsTick: androidx.compose.runtime.MutableIntState,
    private val digits: androidx.compose.runtime.MutableState<String>,
    private val allChannels: androidx.compose.runtime.State<List<io.github.ixdenor.channelbox.data.ChannelEntity>>,
    private val bannerVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val playbackTitle: androidx.compose.runtime.MutableState<String>,
    private val pbSubtitle: androidx.compose.runtime.MutableState<String?>,
    private val playbackReturn: androidx.compose.runtime.MutableState<Mode>,
    private val playbackToken: androidx.compose.runtime.MutableIntState,
    private val tileMovies: Int,
    private val tileShows: Int,
    private val tileSearch: Int,
    private val tileLive: Int,
    private val rowCount: Int,
    private val vodBrowser: VodBrowser,
    private val settings: AppSettings,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val pbFocus: androidx.compose.runtime.MutableState<PlaybackSlot?>,
    private val pbPosition: androidx.compose.runtime.MutableLongState,
    private val pbSkipped: androidx.compose.runtime.MutableLongState,
    private val pbSkipToken: androidx.compose.runtime.MutableIntState,
    private val pbPlaying: androidx.compose.runtime.MutableState<Boolean>,
    private val railTiles: List<Int>?,
    private val pipSupported: Boolean,
    private val shift: androidx.compose.runtime.State<TvViewModel.LiveShift?>,
    private val filter: androidx.compose.runtime.State<ChannelFilter>,
    private val groupsLastRow: androidx.compose.runtime.MutableIntState,
    private val groupsOpenedAt: androidx.compose.runtime.MutableLongState
) : Function1<KeyEvent, Boolean> {

    // Returning true marks the event consumed so Compose stops dispatching it; false lets it
    // continue to the focused elements.
    override operator fun invoke(keyEvent: KeyEvent): Boolean {
        // The underlying platform event supplies the keyCode and action that every branch below
        // tests.
        val event = keyEvent.nativeKeyEvent
        // The stamp comes before any branch, so swallowed and passed-through keys also count as
        // input. uptimeMillis is monotonic, so elapsed-time comparisons against this value are not
        // affected by wall-clock changes.
        lastInput.longValue = SystemClock.uptimeMillis()
        // Both conditions must hold: other keys keep working during a long-press, and only keys in
        // OK_KEYS are swallowed while longFired is set.
        return if (ok.longFired && event.keyCode in OK_KEYS) {
            // Swallow the rest of an OK long-press, including its trailing UP.
            if (event.action == android.view.KeyEvent.ACTION_UP) {
                // Clearing both flags on the UP ends the swallowing, so the next OK press starts
                // fresh. Repeated DOWN events that arrive before it leave the flags set and are
                // still consumed.
                ok.armed = false
                ok.longFired = false
            }
            // Both the repeated DOWN events and the final UP end up here as consumed.
            true
        } else if (!weOwnKeys) {
            // Back goes to the back handlers on release, not to the focus: Compose would only move
            // the focus out of a dialog's buttons and keep the dialog open.
            if (event.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                // Only ACTION_UP triggers a back step, so one press gives exactly one step even
                // though its DOWN is consumed as well.
                if (event.action == android.view.KeyEvent.ACTION_UP) (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
                // Both DOWN and UP of Back are consumed, so focus handling never sees Back while
                // the app does not own the keys.
                return true
            }
            // Any non-Back key is left unconsumed here, so Compose's own focus and click handling
            // processes it.
            false // key events are not ours to handle
        } else {
            // handleKey receives the raw platform event rather than the Compose wrapper, and its
            // Boolean becomes this handler's result.
            handleKey(
                multi, ok, keyRepeat, mode, guide, menuRows,
                optionsReturn, optionsToken, visible, listIndex, vm,
                guidePrograms, menuChannel, menuProgram, recordings,
                recIndex, menuRecording, multiPicking, popup,
                multiPickIndex, groupsIndex, textInput, liveFocus,
                touchBar, activity, current, touchBarToken, captionsTick,
                digits, allChannels, bannerVisible, playbackTitle,
                pbSubtitle, playbackReturn, playbackToken, tileMovies, tileShows,
                tileSearch, tileLive, rowCount, vodBrowser, settings, scope, pbFocus,
                pbPosition, pbSkipped, pbSkipToken, pbPlaying, railTiles,
                pipSupported, shift, filter, groupsLastRow, groupsOpenedAt,
                event,
            )
        }
    }
}
