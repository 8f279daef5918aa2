/*
 * Compose-for-TV overlays that dim the whole screen and collect input: a four-digit PIN pad and a
 * single-line text prompt. PinDialog keeps the typed digits, a slot for the first setup entry, and
 * an error message in remembered state. Keypad clicks and the remote's number keys both feed
 * enterDigit, which calls complete once the PIN is full. complete then stores the first entry,
 * reports a mismatch, or hands the PIN to onSubmit. TextInputDialog holds the edited text and
 * passes it to onSave only when Save is pressed. Both dialogs request focus on their first control
 * right after appearing, so D-pad navigation starts inside the dialog.
 */
package io.github.ixdenor.channelbox.ui

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Drives both the auto-submit check in enterDigit and the number of progress dots, so changing it
 * changes both together.
 */
private const val PIN_LENGTH = 4

/**
 * In-app overlay for PIN entry — `title`, when [setup] is true the PIN has to be
 * entered twice to confirm. Digits can come from the on-screen keypad or the
 * remote's number row.
 */
@Composable
fun PinDialog(
    title: String,
    setup: Boolean,
    onSubmit: (String) -> Boolean,   // returns false → wrong PIN
    onCancel: () -> Unit,
) {
    // While the user is confirming during setup, first holds the earlier entry; null means no
    // first entry has been taken yet.
    var pin by remember { mutableStateOf("") }
    var first by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }

    // Waits briefly before requesting focus; runCatching keeps an exception from requestFocus,
    // such as the requester not yet being attached, from crashing the dialog.
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { focus.requestFocus() }
    }

    // With setup, typing 1234 stores first = "1234" and clears the dots. A later 1243 resets first
    // to null, so the user starts over from the first prompt. A match, or any entry without setup,
    // goes to onSubmit. If onSubmit returns false, only the dots clear and first stays set, so
    // setup remains on the confirmation step. If it returns true, nothing changes here.
    fun complete(entry: String) {
        if (setup && first == null) {
            first = entry; pin = ""; error = null; return
        }
        if (setup && entry != first) {
            first = null; pin = ""; error = "The PINs didn't match – try again"; return
        }
        if (!onSubmit(entry)) {
            pin = ""; error = "Wrong PIN"
        }
    }

    // The length guard stops extra digits once the PIN is full. Clearing error hides the last
    // message as soon as typing resumes.
    fun enterDigit(c: Char) {
        if (pin.length >= PIN_LENGTH) return
        pin += c
        error = null
        if (pin.length == PIN_LENGTH) complete(pin)
    }

    // dropLast on an empty string yields an empty string, so deleting with no digits does nothing;
    // any error message stays visible.
    fun deleteLast() {
        pin = pin.dropLast(1)
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xB3000000))
            .tap { /* swallow background clicks */ }
            // digits also from the remote's number row
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // The Android key codes for 0 through 9 are contiguous, so subtracting KEYCODE_0
                // gives the digit. For example, KEYCODE_7 becomes '0' + 7 = '7'. Only KeyDown is
                // handled, so each press enters exactly one digit. Returning true consumes the key
                // so nothing else reacts to it, while other keys such as D-pad moves pass through.
                val n = ev.key.nativeKeyCode
                when {
                    n in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                        enterDigit(('0' + (n - KeyEvent.KEYCODE_0))); true
                    }
                    // KEYCODE_DEL is the backspace key and maps to the same deletion as the
                    // on-screen ⌫ key.
                    n == KeyEvent.KEYCODE_DEL -> { deleteLast(); true }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Palette.panel)
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppIcon(AppIcons.lock, Palette.textDim, 28.dp)
            Spacer(Modifier.height(10.dp))
            // The heading switches to the confirmation prompt while a first setup entry is held.
            Text(
                text = if (setup && first != null) "Enter the same PIN again" else title,
                color = Palette.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // progress dots
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Dot i is lit when i < pin.length; for example, with two digits typed, dots 0 and
                // 1 use the accent colour.
                repeat(PIN_LENGTH) { i ->
                    Box(
                        Modifier
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(if (i < pin.length) Palette.accent else Color(0x33FFFFFF))
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // A single space stands in when there is no error, so the line keeps its height and
            // the keypad does not shift when a message appears.
            Text(text = error ?: " ", color = Palette.error, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            // numeric keypad
            val rows = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf("", "0", "⌫"),
            )
            // In the last row the empty label becomes a blank spacer of key size, which keeps 0
            // under 8 and ⌫ under 9.
            for ((rowIndex, row) in rows.withIndex()) {
                Row(
                    modifier = Modifier.padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    row.forEachIndexed { colIndex, label ->
                        if (label.isEmpty()) {
                            Spacer(Modifier.size(width = 72.dp, height = 52.dp))
                        } else {
                            val onClick: () -> Unit = {
                                if (label == "⌫") deleteLast() else enterDigit(label[0])
                            }
                            // Only the "1" key carries the focus requester, making it the initial
                            // focus target for the LaunchedEffect above.
                            val mod = if (rowIndex == 0 && colIndex == 0)
                                Modifier.focusRequester(focus) else Modifier
                            // The same handler goes to both onClick and tap, so either path runs
                            // identical digit or delete logic.
                            Surface(
                                onClick = onClick,
                                modifier = mod.size(width = 72.dp, height = 52.dp).tap(onClick = onClick),
                                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                                colors = ClickableSurfaceDefaults.colors(
                                    containerColor = Color(0x1AFFFFFF),
                                    contentColor = Palette.text,
                                    focusedContainerColor = Palette.accent,
                                    focusedContentColor = Color.White,
                                ),
                                scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
                            ) {
                                Box(
                                    Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = label,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Cancel only calls onCancel; the typed digits and first entry are not cleared here.
            Button(onClick = onCancel, modifier = Modifier.tap(onClick = onCancel)) {
                Text("Cancel")
            }
        }
    }
}

/** Single-line text prompt; in numeric mode only up to 5 digits are kept. */
@Composable
fun TextInputDialog(
    title: String,
    initial: String,
    hint: String,
    numeric: Boolean,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // remember has no key, so later changes to initial do not reset text while the dialog stays
    // composed.
    var text by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // Same delayed focus request as PinDialog, aimed at the text field.
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { focus.requestFocus() }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xB3000000))
            .tap { },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Palette.panel)
                .padding(28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(hint, color = Palette.textDim, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            TvTextField(
                label = "",
                value = text,
                onValueChange = { text = if (numeric) it.filter { c -> c.isDigit() }.take(5) else it },
                keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
                modifier = Modifier.focusRequester(focus),
            )
            Spacer(Modifier.height(18.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Save passes the current text as is, including an empty string; there is no
                // trimming or length check beyond the numeric filter.
                Button(onClick = { onSave(text) }, modifier = Modifier.tap { onSave(text) }) { Text("Save") }
                Button(onClick = onCancel, modifier = Modifier.tap(onClick = onCancel)) { Text("Cancel") }
            }
            Spacer(Modifier.width(1.dp))
        }
    }
}
