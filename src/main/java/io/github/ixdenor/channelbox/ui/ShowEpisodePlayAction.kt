package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodEntity

/** Click handler for an episode: remembers it as the focused item, then plays it with its show. */
internal class ShowEpisodePlayAction(
    private val browser: VodBrowser,
    private val episode: VodEntity,
    private val onPlay: (VodEntity, VodEntity?) -> Unit,
    private val show: VodEntity,
) : () -> Unit {
    override fun invoke() {
        // This is recorded before onPlay runs, so focus can come back to this episode afterwards.
        browser.focusId = episode.id
        onPlay(episode, show)
    }
}

/** The click action of this episode of [show]: a [ShowEpisodePlayAction]. */
internal fun VodEntity.playEpisodeAction(
    browser: VodBrowser,
    onPlay: (VodEntity, VodEntity?) -> Unit,
    show: VodEntity,
): () -> Unit = ShowEpisodePlayAction(browser, this, onPlay, show)
