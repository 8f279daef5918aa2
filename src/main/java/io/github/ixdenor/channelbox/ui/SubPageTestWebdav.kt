/*
 * Tests the WebDAV details being edited, using a copy of the given storage settings, and shows the
 * result as a toast.
 */
package io.github.ixdenor.channelbox.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.ixdenor.channelbox.data.StorageSettings

internal suspend fun subPageTestWebdav(
    model: TvViewModel,
    settings: StorageSettings,
    webdavUrl: MutableState<String>,
    webdavUser: MutableState<String>,
    webdavPass: MutableState<String>,
    ctx: Context,
) {
    // copy replaces only type and the three WebDAV fields, with values trimmed, so the other
    // settings go into the test unchanged.
    val failure = model.testStorage(
        settings.copy(
            type = "webdav",
            davUrl = webdavUrl.value.trim(),
            davUser = webdavUser.value.trim(),
            davPass = webdavPass.value.trim(),
        )
    )
    // A null result counts as success; any string is shown as the failure reason.
    subPageToast(ctx, failure?.let { "Didn't work: $it" } ?: "Connected – it works")
}
