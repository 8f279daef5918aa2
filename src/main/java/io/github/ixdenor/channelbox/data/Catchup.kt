package io.github.ixdenor.channelbox.data

/** Catchup ("timeshift") URL builder. Template tokens:
 *    ${start} {utc} {start} — epoch seconds, range start
 *    ${end} {utcend} {end} — epoch seconds, range end
 *    ${duration} {duration} — seconds from start to the earlier of end and now
 *    ${timestamp} ${now} {lutc} {now} — epoch seconds of "now"
 *    ${offset} {offset} — seconds back from now
 *    ${duration:N} ${offset:N} — the same, divided by N
 *    {Y} {m} {d} {H} {M} {S} — formatted start time
 *    {tz=Zone} — time zone of the formatted start time (default UTC) */
object Catchup {
    /** Catchup is usable with positive [days] and either an enabled type or a source. */
    fun isAvailable(type: String?, source: String?, days: Int): Boolean {
        if (days <= 0) return false
        val t = type?.trim()?.lowercase() ?: ""
        return (t.isNotEmpty() && t != "disabled") || !source.isNullOrBlank()
    }

    /**
     * Build the catchup URL for [startMs]..[endMs], effective "now" [nowMs].
     * `shift`/`timeshift` add `utc={utc}&lutc={lutc}` to the live URL, `append` appends the
     * source, `flussonic*`/`fs` and `xc`/`xtream` derive the URL from the live URL. Otherwise an
     * absolute source is used as is, a relative one is appended, and `default` falls back to the
     * shift form. Anything from `|` on in [liveUrl] is kept at the end. Returns null if no URL
     * can be built.
     */
    fun buildUrl(liveUrl: String, type: String?, source: String?, startMs: Long, endMs: Long,
                 nowMs: Long = System.currentTimeMillis()): String? {
        var base = liveUrl
        val t = type?.trim()?.lowercase() ?: ""
        var src = source?.trim() ?: ""
        var optsStr = ""
        val pipeIdx = liveUrl.indexOf('|')
        // Split off everything from the first '|' so templates and derived URLs are built from the
        // bare URL, with the options put back untouched after expansion.
        if (pipeIdx >= 0) { base = liveUrl.substring(0, pipeIdx); optsStr = liveUrl.substring(pipeIdx) }
        src = when {
            t == "append" -> base + src
            // Use '&' when the live URL already has a query string, so the added parameters extend
            // it instead of starting a second one.
            t == "shift" || t == "timeshift" -> base + (if ('?' !in base) "?" else "&") + "utc={utc}&lutc={lutc}"
            t.startsWith("flussonic") || t == "fs" -> flussonic(base, t == "flussonic-ts") ?: return null
            t == "xc" || t == "xtream" -> xtream(base) ?: return null
            // A source is treated as absolute if it starts with "http" in any case or contains
            // "://"; anything else is appended to the live URL.
            src.isNotEmpty() && (src.startsWith("http", true) || "://" in src) -> src
            src.isNotEmpty() -> base + src
            t == "default" -> base + (if ('?' !in base) "?" else "&") + "utc={utc}&lutc={lutc}"
            else -> return null
        }
        // Milliseconds become whole epoch seconds, truncated; 1700000000999 ms gives 1700000000.
        return format(src, startMs / 1000, endMs / 1000, nowMs / 1000) + optsStr
    }

    private fun flussonic(base: String, ts: Boolean): String? {
        val m = flussonicRegex.find(base) ?: return null
        val path = m.groupValues[2]; val last = m.groupValues[3]; val q = m.groupValues[4]
        return when {
            // The `flussonic-ts` type forces the MPEG-TS form even when the live URL looks like
            // HLS.
            ts || last == "mpegts" || last.endsWith(".ts") -> "${m.groupValues[1]}/$path/timeshift_abs-{utc}.ts$q"
            last.endsWith(".m3u8") -> "${m.groupValues[1]}/$path/${last.removeSuffix(".m3u8")}-{utc}-{duration}.m3u8$q"
            else -> "${m.groupValues[1]}/$path/index-{utc}-{duration}.m3u8$q"
        }
    }

    /**
     * The query is dropped before matching, and the last path segment must be a numeric stream id
     * with an optional extension, or no URL is built.
     */
    private fun xtream(base: String): String? = xtreamRegex.find(base.substringBefore('?'))?.let { mm ->
        // duration in minutes
        "${mm.groupValues[1]}/timeshift/${mm.groupValues[2]}/${mm.groupValues[3]}/{duration:60}/{Y}-{m}-{d}:{H}-{M}/${mm.groupValues[4]}.ts"
    }

    /** Expand template placeholders with epoch-seconds [start]/[end]/[now]. */
    fun format(template: String, start: Long, end: Long, now: Long): String {
        var t = template
        // optional {tz=Zone} token selects the zone of the date fields
        var tz = tzToken.find(t)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
        t = tzToken.replace(t, "")
        // Both values are clamped at zero; with start 1000, end 4600 and now 2800, duration and
        // offset are both 1800.
        val duration = maxOf(minOf(end, now) - start, 0L)
        val offset = maxOf(now - start, 0L)
        // A divisor of 0 is treated as 1; a duration of 5400 with {duration:60} gives 90.
        t = divided.replace(t) { m ->
            val v = if (m.groupValues[1] == "duration") duration else offset
            (v / maxOf(m.groupValues[2].toLong(), 1L)).toString()
        }
        if (tz == null) tz = "UTC"
        // An unknown zone ID yields GMT from TimeZone.getTimeZone, so a bad {tz=...} silently
        // formats in UTC.
        val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(tz)).apply { timeInMillis = start * 1000 }
        fun two(n: Int) = n.toString().padStart(2, '0')
        // Order matters: each "${x}" must be replaced before "{x}", or "{start}" inside "${start}"
        // would be expanded first and leave a stray '$'.
        for ((k, v) in linkedMapOf(
            "\${start}" to start.toString(), "{utc}" to start.toString(), "{start}" to start.toString(),
            "\${end}" to end.toString(), "{utcend}" to end.toString(), "{end}" to end.toString(),
            "\${duration}" to duration.toString(), "{duration}" to duration.toString(),
            "\${timestamp}" to now.toString(), "\${now}" to now.toString(),
            "{lutc}" to now.toString(), "{now}" to now.toString(),
            "\${offset}" to offset.toString(), "{offset}" to offset.toString(),
            "{Y}" to cal.get(java.util.Calendar.YEAR).toString(),
            "{m}" to two(cal.get(java.util.Calendar.MONTH) + 1),
            "{d}" to two(cal.get(java.util.Calendar.DAY_OF_MONTH)),
            "{H}" to two(cal.get(java.util.Calendar.HOUR_OF_DAY)),
            "{M}" to two(cal.get(java.util.Calendar.MINUTE)),
            "{S}" to two(cal.get(java.util.Calendar.SECOND)),
        )) t = t.replace(k, v)
        return t
    }

    // flussonic group(1) is scheme+host (no path)
    private val flussonicRegex = Regex("^(https?://[^/]+)/(.*)/([^/?]*)(\\?.*)?$")
    private val xtreamRegex = Regex("^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\\d+)(?:\\.(\\w+))?$")
    private val tzToken = Regex("\\{tz=([^}]*)\\}")
    private val divided = Regex("\\$?\\{(duration|offset):(\\d+)\\}")
}
