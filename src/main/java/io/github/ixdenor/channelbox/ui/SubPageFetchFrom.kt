/*
 * Loads text from an address the user typed into an editable field and reports the outcome with a
 * toast; the loaded text only replaces the field's value and is not saved here.
 */
package io.github.ixdenor.channelbox.ui

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun subPageFetchFrom(model: TvViewModel, link: MutableState<String>, target: MutableState<String>, ctx: android.content.Context) {
        // runCatching turns a failed fetch into a Result, so each call ends in exactly one toast,
        // either success or the exception's message.
        val fetched = runCatching {
            // Trimming stops spaces around a pasted address from reaching fetchText.
            val url = link.value.trim()
            model.fetchText(url)
        }
        if (fetched.isSuccess) {
            target.value = fetched.getOrThrow()
            subPageToast(ctx, "Loaded – check it and press Save")
        }
        fetched.exceptionOrNull()?.let { subPageToast(ctx, "Couldn't load it: ${it.message}") }
    }

/** A short system toast for the result of a settings sub-page action. */
internal fun subPageToast(ctx: android.content.Context, text: String) {
    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
}
