package io.github.ixdenor.channelbox

import android.content.pm.PackageManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the program under Robolectric as Android would and drives it with the steps given in
 * -Dkeys (comma-separated): a key name (DPAD_DOWN, DPAD_CENTER, BACK, 5, …) pressed on the remote, hold:KEY for a long
 * press, text:… to type into the focused field, wait:MS to let time pass (drawing frames, as a display
 * does), HOME for the Home key. After the start and after each step it prints the texts on screen and
 * the toasts shown since the last step, and saves target/run-N.png. The device is a TV with
 * picture-in-picture, and Android's VPN consent screen is answered as a user who allows it. Not a
 * test: `mvn test -Prun`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class Run {
    @Test
    fun run() {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val tv = TvScreen.launch()
        tv.waitFor(5) { tv.texts().isNotEmpty() }
        var toastsShown = 0
        fun show(step: Int, what: String) {
            tv.idle(300)
            println("== step $step: $what")
            tv.texts().forEach { println("   $it") }
            val toasts = shadowOf(tv.activity.application).shownToasts
            toasts.drop(toastsShown).forEach { println("   (toast) " + ReflectionHelpers.getField<String>(Shadow.extract<ShadowToast>(it), "text")) }
            toastsShown = toasts.size
            println("   (picture: target/run-$step.png)")
            tv.snapshot("run-$step")
        }
        show(0, "start")
        val steps = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            val inPip = tv.activity.isInPictureInPictureMode
            when {
                step.startsWith("text:") -> tv.type(step.removePrefix("text:"))
                step.startsWith("hold:") -> tv.hold(step.removePrefix("hold:"))
                step.startsWith("wait:") -> tv.waitFor((step.removePrefix("wait:").toLong() / 1000).toInt().coerceAtLeast(1)) { tv.frame(); false }
                // Android's Home key: the activity hears that the user is leaving.
                step == "HOME" -> ReflectionHelpers.callInstanceMethod<Any>(tv.activity, "performUserLeaving")
                else -> tv.remote(step)
            }
            // Android then tells the activity that it is in the small window.
            val entered = !inPip && tv.activity.isInPictureInPictureMode
            if (entered) tv.activity.onPictureInPictureModeChanged(true, tv.activity.resources.configuration)
            show(i + 1, if (entered) "$step (entered picture-in-picture)" else step)
        }
    }
}
