/*
 * After channels load, drops a current channel or filter that no longer exists, then resumes
 * playback.
 */
package io.github.ixdenor.channelbox.ui

internal suspend fun TvViewModel.onChannelsReady() {
    val ids = repo.allChannels().map { it.id }.toSet()
    // A null current also lands here, resetting previous.
    if (_current.value?.id !in ids) {
        if (_current.value != null) player.stop()
        _current.value = null
        previous = null
    }
    if (_filter.value != ChannelFilter.All && _filter.value !in filters.value) {
        _filter.value = ChannelFilter.All
    }
    ensurePlaying()
}
