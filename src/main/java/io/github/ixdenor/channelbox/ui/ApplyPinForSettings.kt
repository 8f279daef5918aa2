package io.github.ixdenor.channelbox.ui

private suspend fun TvViewModel.applyPinForSettings(on: Boolean) {
        // This only stores the flag; nothing else in this view model changes here.
        c.settings.setPinForSettings(on)
    }
