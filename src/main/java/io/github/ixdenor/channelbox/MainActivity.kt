package io.github.ixdenor.channelbox

import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import io.github.ixdenor.channelbox.system.SetTopBox
import io.github.ixdenor.channelbox.ui.ChannelboxTheme
import io.github.ixdenor.channelbox.ui.TvApp
import io.github.ixdenor.channelbox.ui.TvViewModel

class MainActivity : ComponentActivity() {

    private val vm: TvViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on only while this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { ChannelboxTheme { TvApp(vm) } }
    }

    /** Home button: collapse into a little floating window — but only if PiP is allowed and something is playing. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // settings can still be null before they load; the null-safe check then treats PiP as off.
        if (vm.settings.value?.pipOnLeave == true && vm.current.value != null && vm.player.exo.isPlaying) {
            SetTopBox.enterPip(this)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        vm.inPip.value = isInPictureInPictureMode
    }

    override fun onStart() {
        // onScreen turns true before the view model hears of the foreground, and turns false in
        // onStop before it hears of the background.
        super.onStart(); onScreen = true; vm.onForeground()
        // Pick up any update that is still pending.
        vm.resumePendingUpdate()
    }
    override fun onStop() { onScreen = false; vm.onBackground(); super.onStop() }

    // Whether the activity is currently started (between onStart and onStop).
    companion object { @Volatile var onScreen = false }
}
