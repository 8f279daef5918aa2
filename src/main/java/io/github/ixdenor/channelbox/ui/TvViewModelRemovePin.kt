package io.github.ixdenor.channelbox.ui

private suspend fun TvViewModel.removePin() {
    // A null hash clears the PIN, which the toast reports as unlocking everything.
    c.settings.setPinHash(null)
    showToast("PIN removed \u2013 nothing is locked any more")
}
