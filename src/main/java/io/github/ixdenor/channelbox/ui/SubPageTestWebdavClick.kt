/*
 * Wraps the WebDAV test in a click callback; each call launches a new coroutine in the given
 * scope, so repeated clicks can run overlapping tests.
 */
package io.github.ixdenor.channelbox.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.ixdenor.channelbox.data.StorageSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler that tests the WebDAV settings being edited. */
internal fun subPageTestWebdavClick(
    scope: CoroutineScope,
    model: TvViewModel,
    settings: StorageSettings,
    webdavUrl: MutableState<String>,
    webdavUser: MutableState<String>,
    webdavPass: MutableState<String>,
    ctx: Context,
): () -> Unit = {
    scope.launch {
        // subPageTestWebdav reads and trims the state values only when this coroutine runs, not
        // when the callback is created.
        subPageTestWebdav(model, settings, webdavUrl, webdavUser, webdavPass, ctx)
    }
}
