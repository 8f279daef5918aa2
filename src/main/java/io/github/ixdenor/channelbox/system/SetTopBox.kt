package io.github.ixdenor.channelbox.system

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import io.github.ixdenor.channelbox.MainActivity

/** Set-top-box behaviour: coming back to the front on wake, and the picture-in-picture window. */
object SetTopBox {

    /**
     * Brings [MainActivity] to the front now, and again after each of [delays] (ms from now) while it
     * is still not on screen.
     */
    fun bringToFront(context: Context, delays: List<Long>) {
        val app = context.applicationContext
        val intent = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val attempt = Runnable { if (!MainActivity.onScreen) app.startActivity(intent) }
        val handler = Handler(Looper.getMainLooper())
        handler.post(attempt)
        delays.forEach { handler.postDelayed(attempt, it) }
    }

    /** Enters a 16:9 picture-in-picture window; does nothing below API 26 or where PiP isn't supported. */
    fun enterPip(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            activity.enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
            )
        } catch (_: IllegalStateException) {
            // The device has no picture-in-picture.
        }
    }
}
