package io.github.ixdenor.channelbox.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import androidx.tv.material3.darkColorScheme
import coil.compose.AsyncImage
import java.util.Date

@Composable
fun ChannelboxTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.accent,
            background = Palette.background,
            surface = Palette.surface,
            onBackground = Palette.text,
            onSurface = Palette.text,
        ),
        content = content
    )
}

/** Remembered time-of-day formatter using the system 12/24-hour setting. */
@Composable
fun rememberTimeFormatter(): (Long) -> String {
    val context = LocalContext.current
    // Re-created only when the context changes.
    val fmt = remember(context) { DateFormat.getTimeFormat(context) }
    // Hands callers the same function instance while the formatter is unchanged.
    return remember(fmt) { { millis: Long -> fmt.format(Date(millis)) } }
}

/** Channel logo, falling back to a short text badge when the logo is missing or fails. */
@Composable
fun ChannelLogo(logoUrl: String?, name: String, modifier: Modifier = Modifier) {
    // Keyed on logoUrl, so a new URL clears an earlier failure and the new logo gets loaded
    // instead of keeping the badge.
    var failed by remember(logoUrl) { mutableStateOf(false) }
    val showFallback = logoUrl.isNullOrBlank() || failed
    Box(
        modifier = modifier.then(
            if (showFallback) Modifier.clip(RoundedCornerShape(4.dp)).background(Palette.surface) else Modifier
        ),
        contentAlignment = Alignment.Center
    ) {
        if (showFallback) {
            // Up to three uppercased characters of the name; an empty name gives an empty badge.
            Text(
                text = name.take(3).uppercase(),
                color = Palette.textDim,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Clip
            )
        } else {
            AsyncImage(
                model = logoUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                onError = { failed = true },
                contentScale = ContentScale.Fit
            )
        }
    }
}

/** Draws a fill bar; [progress] is 0..1. */
@Composable
fun ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(3.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Color(0x33FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(3.dp)
                .background(Palette.accent)
        )
    }
}

/** Progress fraction of [now] within [start, stop]. 0..1; clamps outside the range, 0 for an empty range. */
fun programProgress(start: Long, stop: Long, now: Long): Float {
    // A zero or negative span would divide by zero or flip the sign, so it reports no progress.
    if (stop <= start) return 0f
    // Example: start 1000, stop 2000, now 1250 gives 250 / 1000 = 0.25; a now before start gives
    // 0, after stop gives 1.
    return ((now - start).toFloat() / (stop - start).toFloat()).coerceIn(0f, 1f)
}

/**
 * Runs [content] in this composer, for the compiled-form item and restart lambdas that are handed
 * the composer themselves. The body always runs (changed bit 0, "forced").
 */
internal fun Composer.runComposable(content: @Composable () -> Unit) {
    // A composable lambda is compiled to a (Composer, Int) function, as in the runtime's own
    // invokeComposable.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(this, 1)
}
