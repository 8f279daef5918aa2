package io.github.ixdenor.channelbox

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import io.github.ixdenor.channelbox.ui.TvViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Lets the main thread run for [ms] of simulated time. */
internal fun runMainLooper(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits (in real and simulated time) until [done] holds, up to [seconds]. */
internal fun waitOnMainLooper(seconds: Int = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        runMainLooper(100)
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/**
 * Drives the program as a person at the TV would: starts MainActivity from its launcher intent, sends
 * remote-control keys, types into the focused field, reads the texts on screen and saves pictures.
 */
class TvScreen private constructor(val activity: MainActivity) {
    val vm: TvViewModel get() = ViewModelProvider(activity)[TvViewModel::class.java]

    fun idle(ms: Long = 0) = runMainLooper(ms)
    fun waitFor(seconds: Int = 10, done: () -> Boolean) = waitOnMainLooper(seconds, done)

    /**
     * Before a key: draws frames until a node holds the focus and keeps it for a few of them, so a
     * screen's or dialog's delayed focus request (and work that ends on another thread) has landed.
     */
    fun awaitFocus(seconds: Int = 3) {
        val end = System.currentTimeMillis() + seconds * 1000L
        var last: Int? = null
        var same = 0
        while (same < 3 && System.currentTimeMillis() < end) {
            frame()
            idle(30)
            Thread.sleep(5)
            val id = nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }?.id
            same = if (id != null && id == last) same + 1 else 0
            last = id
        }
    }

    private fun code(key: String) = KeyEvent.keyCodeFromString(if (key.startsWith("KEYCODE_")) key else "KEYCODE_$key")
        .also { require(it != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" } }

    /** A short press of [key] (a KeyEvent name without KEYCODE_, e.g. DPAD_CENTER, BACK, 5). */
    fun press(key: String) {
        awaitFocus()
        val t = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code(key), 0))
        activity.dispatchKeyEvent(KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code(key), 0))
        idle(150)
    }

    /** A long press: the key is held for [ms] with the repeats a remote sends. */
    fun hold(key: String, ms: Long = 1200) {
        awaitFocus()
        val down = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code(key), 0))
        var repeat = 0
        while (SystemClock.uptimeMillis() - down < ms) {
            idle(100)
            val now = SystemClock.uptimeMillis()
            val ev = KeyEvent(down, now, KeyEvent.ACTION_DOWN, code(key), ++repeat)
            activity.dispatchKeyEvent(if (now - down >= 500) KeyEvent.changeFlags(ev, ev.flags or KeyEvent.FLAG_LONG_PRESS) else ev)
        }
        activity.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code(key), 0))
        idle(150)
    }

    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.filter { it.view.isAttachedToWindow }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** Types [text] into the focused text field. */
    fun type(text: String) {
        val field = nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
            ?: error("no focused text field")
        val current = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(current + text))
        idle(150)
    }

    /** Draws a frame, as the display would: Robolectric has no surface, so lazy lists lay out new items only then. */
    fun frame() {
        val v = activity.window.decorView
        if (v.width > 0) v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
    }

    /** Draws a frame and returns the texts on screen. */
    fun shown(): List<String> = frame().let { texts() }

    /** The texts on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }.filter { it.isNotBlank() }

    /** Takes the screen and its view model (with the player) down, so nothing of a test keeps running into the next. */
    fun close() {
        activity.setContentView(android.view.View(activity))
        activity.viewModelStore.clear()
        idle(500)
    }

    /** Saves a PNG of the window under target/ and returns it. */
    fun snapshot(name: String): Bitmap {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target", "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }

    companion object {
        private val roots = ArrayList<ViewRootForTest>()

        /** Starts the program as Android would: App from the manifest, MainActivity from its launcher intent. */
        fun launch(): TvScreen {
            // The view-model factory keeps the first App it saw in a static; each launch's MainActivity needs its own.
            org.robolectric.util.ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
            roots.clear()
            ViewRootForTest.onViewCreatedCallback = { roots += it }
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity::class.java.name)
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            return TvScreen(controller.get()).also { it.idle(500) }
        }
    }
}
