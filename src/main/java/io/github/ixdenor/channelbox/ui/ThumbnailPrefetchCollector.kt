package io.github.ixdenor.channelbox.ui

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import io.github.ixdenor.channelbox.data.VodEntity
import kotlinx.coroutines.flow.FlowCollector

// Poster look-ahead: for each reported index, enqueue the posters of the next 36
// items. Dedup via [asked] so each poster is queued once.
private class ThumbnailPrefetchCollector(
    private val list: List<VodEntity>,
    private val asked: HashSet<String>,
    private val loader: ImageLoader,
    private val context: Context,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Example: value 10 with 30 items gives from 11 and to 30. An index at or past the end
        // gives an empty range.
        val from = (value + 1).coerceAtMost(list.size)
        val to = (value + 37).coerceAtMost(list.size)
        for (item in list.subList(from, to)) {
            val url = item.poster?.takeIf { it.isNotBlank() } ?: continue
            // add returns false for a URL already queued, so each poster is requested once.
            if (asked.add(url)) {
                loader.enqueue(
                    ImageRequest.Builder(context).data(url).size(300, 450).build(),
                )
            }
        }
    }
}
