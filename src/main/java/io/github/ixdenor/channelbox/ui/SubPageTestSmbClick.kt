/*
 * Builds a no-argument click callback that starts the SMB connection test in the given coroutine
 * scope, so the suspending test runs outside the click handler; each click launches a separate
 * coroutine.
 */
package io.github.ixdenor.channelbox.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.ixdenor.channelbox.data.StorageSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler that tests the SMB settings being edited. */
internal fun subPageTestSmbClick(
    scope: CoroutineScope,
    model: TvViewModel,
    settings: StorageSettings,
    smbHost: MutableState<String>,
    smbShare: MutableState<String>,
    smbPath: MutableState<String>,
    smbUser: MutableState<String>,
    smbPass: MutableState<String>,
    smbDomain: MutableState<String>,
    ctx: Context,
): () -> Unit = {
    scope.launch {
        // The MutableState holders are passed unread, so nothing is captured from the fields when
        // the callback is built; each click hands over the same holders.
        subPageTestSmb(model, settings, smbHost, smbShare, smbPath, smbUser, smbPass, smbDomain, ctx)
    }
}
