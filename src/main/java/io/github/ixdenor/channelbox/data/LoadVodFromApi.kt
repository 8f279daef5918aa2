/*
 * Loads a playlist's movies and shows through XtreamClient into the writer, showing the loader's
 * progress number in the refresh state.
 */
package io.github.ixdenor.channelbox.data

import kotlin.jvm.internal.Ref

private suspend fun TvRepository.loadVodFromApi(
    login: XtreamClient.Login,
    p: Playlist,
    writer: VodWriter,
    filesFromApi: Ref.BooleanRef,
) {
    _state.value = RefreshState.Running("Loading movies & shows from ${p.displayName}…")
    XtreamClient(http).loadVod(login, p.id, writer) { n ->
        _state.value = RefreshState.Running("Loading movies & shows from ${p.displayName}… $n")
    }
    // Stays false when the API wrote no rows.
    filesFromApi.element = writer.count > 0
}
