package io.github.ixdenor.channelbox.ui

/**
 * Clears the stored PIN hash, then notifies the user.
 */
internal suspend fun TvViewModel.removePinNow() {
    container.settings.setPinHash(null)
    showToast("PIN removed \u2013 nothing is locked any more")
}
