package io.github.ixdenor.channelbox

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Surface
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
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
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
 * A TV's decoders, which Robolectric's device lacks: H.264 up to High profile (each frame passed through
 * whole) and AAC (each frame decoded to its 1024 samples of silence), so the tracks are playable and
 * the audio is whole PCM.
 */
internal fun tvDecoders() {
    // Once per test (Robolectric clears them after each): a second launch in one test finds them there.
    if (ReflectionHelpers.getStaticField<List<MediaCodecInfo>>(ShadowMediaCodecList::class.java, "mediaCodecInfos").isNotEmpty()) return
    fun level(profile: Int, level: Int = 0) = MediaCodecInfo.CodecProfileLevel().also { it.profile = profile; it.level = level }
    fun codec(name: String, format: MediaFormat, vararg levels: MediaCodecInfo.CodecProfileLevel) = ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(arrayOf(*levels))
                .apply { if (format.containsKey(MediaFormat.KEY_WIDTH)) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                .build(),
        ).build(),
    )
    val avc = MediaCodecInfo.CodecProfileLevel.AVCLevel41
    codec("test.avc.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
        level(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, avc), level(MediaCodecInfo.CodecProfileLevel.AVCProfileMain, avc),
        level(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, avc))
    codec("test.aac.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
        level(MediaCodecInfo.CodecProfileLevel.AACObjectLC))
    ShadowMediaCodec.addDecoder("test.avc.decoder", ShadowMediaCodec.CodecConfig(262_144, 262_144) { input, output -> output.put(input) })
    ShadowMediaCodec.addDecoder("test.aac.decoder", ShadowMediaCodec.CodecConfig(16_384, 16_384, object : ShadowMediaCodec.CodecConfig.Codec {
        var channels = 1
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            input.position(input.limit())
            output.put(ByteArray(1024 * 2 * channels))
        }
    }))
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
     * Before a key: leaves touch mode, as a device's input stages do for a remote's key (one sent to
     * the activity skips them), then draws frames until a node holds the focus and keeps it for a few
     * of them, so a screen's or dialog's delayed focus request (and work that ends on another thread)
     * has landed.
     */
    fun awaitFocus(seconds: Int = 3) {
        val root = activity.window.decorView.parent
        root.javaClass.getDeclaredMethod("ensureTouchModeLocally", Boolean::class.javaPrimitiveType).apply { isAccessible = true }.invoke(root, false)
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

        /** Starts the program as Android would, on a TV's decoders: App from the manifest, MainActivity from its launcher intent. */
        fun launch(): TvScreen {
            tvDecoders()
            // The view-model factory keeps the first App it saw in a static; each launch's MainActivity needs its own.
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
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
