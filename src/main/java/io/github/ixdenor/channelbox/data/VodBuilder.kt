package io.github.ixdenor.channelbox.data

/**
 * Incremental builder for a playlist's Movies / Series VOD rows. It dedupes series by key and assigns
 * `sortIndex` as the negated parse order within the playlist.
 */
class VodBuilder(private val playlistId: String) {
    private var idx = 0
    private val shows = HashSet<String>()

    fun isEmpty() = idx == 0

    /** Adds [parsed] of the given [kind] and returns the rows to insert (a movie yields one, an episode up to two: its series row plus itself). */
    fun add(parsed: ParsedChannel, kind: VodClassifier.Kind): List<VodEntity> {
        val order = idx++
        val headers = StreamSpecs.encodeHeaders(parsed.headers)
        if (kind == VodClassifier.Kind.MOVIE) {
            return listOf(
                VodEntity(
                    id = vodId(playlistId, parsed.url), playlistId = playlistId, kind = VodKind.MOVIE,
                    title = parsed.name, category = parsed.group, poster = parsed.logo,
                    url = parsed.url, headers = headers, seriesKey = null, season = 0, episode = 0,
                    added = 0, sortIndex = -order, plot = null, rating = null, year = null,
                ),
            )
        }
        val ep = VodClassifier.episodeName(parsed.name)
        val show = ep?.show?.ifBlank { null } ?: parsed.group
        val key = playlistId + ':' + EpgMatcher.normalizeName(show).ifEmpty { show.lowercase() }
        val out = ArrayList<VodEntity>(2)
        if (shows.add(key)) {
            out += VodEntity(
                id = "show:$key", playlistId = playlistId, kind = VodKind.SERIES, title = show,
                category = parsed.group, poster = parsed.logo, url = null, headers = null,
                seriesKey = key, season = 0, episode = 0, added = 0, sortIndex = -order,
                plot = null, rating = null, year = null,
            )
        }
        val epTitle = ep?.rest?.ifBlank { parsed.name } ?: parsed.name
        out += VodEntity(
            id = vodId(playlistId, parsed.url), playlistId = playlistId, kind = VodKind.EPISODE,
            title = epTitle, category = parsed.group, poster = parsed.logo, url = parsed.url,
            headers = headers, seriesKey = key, season = ep?.season ?: 0, episode = ep?.episode ?: idx,
            added = 0, sortIndex = -order, plot = null, rating = null, year = null,
        )
        return out
    }
}
