package io.github.ixdenor.channelbox.data

/**
 * Decides whether an M3U entry is a movie, an episode of a series, or a live channel: Xtream-style URL
 * paths (`/movie/`, `/series/`) first, then the file extension plus a match on the name.
 */
object VodClassifier {

    enum class Kind { LIVE, MOVIE, EPISODE }

    private val videoFiles = setOf("mp4", "mkv", "avi", "mov", "m4v", "wmv", "flv", "webm", "mpg", "mpeg", "3gp", "ogv", "divx", "vob", "rmvb")

    private val episodePattern = Regex("""^(.*?)\bS(\d{1,3})\s?E(\d{1,4})(.*)$""", RegexOption.IGNORE_CASE)

    fun kind(url: String, name: String): Kind {
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        if ("/series/" in path) return Kind.EPISODE
        if ("/movie/" in path || "/movies/" in path) return Kind.MOVIE
        val ext = path.substringAfterLast('/').substringAfterLast('.', "")
        return if (ext in videoFiles) if (episodePattern.containsMatchIn(name)) Kind.EPISODE else Kind.MOVIE else Kind.LIVE
    }

    /** The show title, season/episode numbers and remaining text parsed from an episode-style name. */
    data class EpisodeName(val show: String, val season: Int, val episode: Int, val rest: String)

    /** Parses [name] into an [EpisodeName], or null if the name doesn't match. */
    fun episodeName(name: String): EpisodeName? {
        val m = episodePattern.find(name.trim()) ?: return null
        val show = m.groupValues[1].replace('.', ' ').replace('_', ' ').trim().trimEnd('-', '–', ':', '|', ',', '.', '_').trim()
        val season = m.groupValues[2].toIntOrNull() ?: 0
        val episode = m.groupValues[3].toIntOrNull() ?: 0
        return EpisodeName(show, season, episode, m.groupValues[4].trim().trimStart('-', '–', ':', '|', ',', '.', '_').trim())
    }
}
