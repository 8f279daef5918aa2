package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity

// Re-invokes the channel list panel with its captured arguments when recomposition restarts it.
class ChannelListPanelRestart(
    val items: List<Any?>,
    val index: Int,
    val listState: LazyListState,
    val query: String,
    val favorites: Set<Any?>,
    val title: String,
    val categories: Map<Any?, Any?>,
    val color: Long,
    val onFavorite: (Any?) -> Any?,
    val onSelect: (Any?) -> Any?,
    val onCategory: (Any?) -> Any?,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer?, Int, Any?> {

    /**
     * Arguments go through in the order runChannelListPanel declares them. The captured changed masks
     * pass on unchanged, and the Int this restart receives is forwarded last. Whatever
     * runChannelListPanel returns is returned here.
     */
    override fun invoke(composer: Composer?, force: Int): Any? =
        runChannelListPanel(
            items, 
            index, 
            listState, 
            query, 
            favorites, 
            title, 
            categories, 
            color, 
            onFavorite, 
            onSelect, 
            onCategory, 
            changed, 
            changed1, 
            composer, 
            force
        )
}

/**
 * The channel list panel run in [composer] with the arguments [ChannelListPanelRestart] captured, in
 * [ChannelListPanel]'s order except that the favourite callback comes before the select one.
 */
@Suppress("UNCHECKED_CAST")
internal fun runChannelListPanel(
    items: List<Any?>,
    index: Int,
    listState: LazyListState,
    query: String,
    favorites: Set<Any?>,
    title: String,
    categories: Map<Any?, Any?>,
    color: Long,
    onFavorite: (Any?) -> Any?,
    onSelect: (Any?) -> Any?,
    onCategory: (Any?) -> Any?,
    changed: Int,
    changed1: Int,
    composer: Composer?,
    force: Int,
): Any? = composer!!.runComposable {
    ChannelListPanel(
        items as List<ChannelEntity>, index, listState, query, favorites as Set<String>, title,
        categories as Map<String, List<ProgramEntity>>, color,
        { onSelect(it) }, { onFavorite(it) }, { onCategory(it) },
    )
}
