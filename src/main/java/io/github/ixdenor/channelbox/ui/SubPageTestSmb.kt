/*
 * Tests an SMB connection built from the text now in the edit fields, then reports the outcome in
 * a short toast. Every field is trimmed, and the path also loses slashes at both ends.
 */
package io.github.ixdenor.channelbox.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.ixdenor.channelbox.data.StorageSettings

/**
 * A path typed as " /tv/rec/ " is tested as "tv/rec". The call suspends for as long as
 * model.testStorage runs, and subPageTestSmbClick launches one per click.
 */
internal suspend fun subPageTestSmb(
    model: TvViewModel,
    settings: StorageSettings,
    smbHost: MutableState<String>,
    smbShare: MutableState<String>,
    smbPath: MutableState<String>,
    smbUser: MutableState<String>,
    smbPass: MutableState<String>,
    smbDomain: MutableState<String>,
    ctx: Context,
) {
    // Only this edited copy is tested; settings itself is unchanged.
    val failure = model.testStorage(
        settings.copy(
            type = "smb",
            smbHost = smbHost.value.trim(),
            smbShare = smbShare.value.trim(),
            smbPath = smbPath.value.trim('/', ' '),
            smbUser = smbUser.value.trim(),
            smbPass = smbPass.value.trim(),
            smbDomain = smbDomain.value.trim(),
        )
    )
    // A null failure means success.
    subPageToast(ctx, failure?.let { "Didn't work: $it" } ?: "Connected – it works")
}
