package io.github.ixdenor.channelbox.data

import org.xmlpull.v1.XmlPullParser
import java.util.Calendar
import java.util.TimeZone

/**
 * Streaming XMLTV reader. Two-level loop kept deliberately small: a flat top-level scan for
 * `<channel>` / `<programme>`, and dedicated subtree readers that consume exactly their own
 * subtree. This keeps depth bookkeeping out of the main loop while still streaming.
 *
 * Callbacks instead of accumulating lists, so callers can batch and write incrementally.
 */
class XmlTvParser(private val parser: XmlPullParser) {

    fun interface ChannelCallback {
        fun onChannel(id: String, displayNames: List<String>)
    }

    fun interface ProgrammeCallback {
        fun onProgramme(channelId: String, start: Long, stop: Long, title: String, description: String?)
    }

    /**
     * Read everything up to EOF, calling back per element. Entries without a usable id or time
     * range are skipped, but a structural XmlPullParserException from the parser propagates.
     */
    fun parse(onChannel: ChannelCallback, onProgramme: ProgrammeCallback) {
        // Starts from the current event rather than calling next() first, so the tag under the
        // cursor is not skipped.
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Any START_TAG with these names is matched at any depth. Other tags, including
                // the root, are stepped through one event at a time.
                when (parser.name) {
                    "channel" -> readChannel(onChannel)
                    "programme" -> readProgramme(onProgramme)
                }
            }
            // Sub-readers stop on their own END_TAG, so this next() steps past it.
            event = parser.next()
        }
    }

    /** Consumes the `<channel>` subtree; assumes the cursor is on its START_TAG. */
    private fun readChannel(cb: ChannelCallback) {
        val id = parser.getAttributeValue(null, "id")
        val names = ArrayList<String>(2)
        // The matching END_TAG reports this same depth. Nested end tags report a greater one.
        val depth = parser.depth
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> if (parser.name == "display-name") {
                    safeText()?.let(names::add)
                }
                XmlPullParser.END_TAG -> if (parser.depth == depth) break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        // Names may be an empty list when no display-name was read.
        if (!id.isNullOrBlank()) cb.onChannel(id.trim(), names)
    }

    /** Consumes the `<programme>` subtree; assumes the cursor is on its START_TAG. */
    private fun readProgramme(cb: ProgrammeCallback) {
        val channelId = parser.getAttributeValue(null, "channel")
        // Attributes are read here because they are available only while the cursor is on the
        // START_TAG.
        val start = parseTime(parser.getAttributeValue(null, "start"))
        val stop = parseTime(parser.getAttributeValue(null, "stop"))
        var title: String? = null
        var desc: String? = null
        val depth = parser.depth
        while (true) {
            when (parser.next()) {
                // Only the first title and desc are kept.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "title" -> if (title == null) title = safeText()
                    "desc" -> if (desc == null) desc = safeText()
                    // Other children, such as <category>, are skipped.
                }
                XmlPullParser.END_TAG -> if (parser.depth == depth) break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        // Zero-length or reversed ranges are dropped, as are entries with a missing channel or
        // time.
        if (channelId.isNullOrBlank() || start == null || stop == null || stop <= start) return
        // A missing or blank title becomes "No title". The description may stay null.
        cb.onProgramme(channelId.trim(), start, stop, title?.ifBlank { null } ?: "No title", desc)
    }

    /**
     * `nextText()` leaves the cursor on the END_TAG; malformed markup throws. Either way the caller's
     * loop re-reads from a sane position, so swallowing this one element is safe.
     */
    private fun safeText(): String? = try {
        parser.nextText()?.trim()
    } catch (e: Exception) {
        null
    }

    companion object {
        /**
         * `YYYYMMDDHHmm[ss] [±HHMM]`: seconds and zone are optional, as is the space before the zone.
         * Returns null when fewer than 12 leading digits are present.
         */
        fun parseTime(value: String?): Long? {
            value ?: return null
            val v = value.trim()
            var i = 0
            while (i < v.length && v[i].isDigit()) i++
            if (i < 12) return null
            // clear() drops the current time's fields, including milliseconds, so the result falls
            // on a whole second.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.clear()
            // Calendar months are zero-based, hence the - 1. With 12 or 13 digits the seconds are
            // 0.
            cal.set(Integer.parseInt(v.substring(0, 4)), Integer.parseInt(v.substring(4, 6)) - 1,
                Integer.parseInt(v.substring(6, 8)), Integer.parseInt(v.substring(8, 10)),
                Integer.parseInt(v.substring(10, 12)), if (i >= 14) Integer.parseInt(v.substring(12, 14)) else 0)
            var millis = cal.timeInMillis
            val rest = v.substring(i).trim()
            // A remainder shorter than five characters, or one without a sign, is treated as UTC.
            if (rest.length >= 5 && (rest[0] == '+' || rest[0] == '-')) {
                // Offset parts that don't parse count as 0. For +0130, offsetMin is 90 and
                // 5,400,000 ms are subtracted.
                val offsetMin = (rest.substring(1, 3).toIntOrNull() ?: 0) * 60 +
                    (rest.substring(3, 5).toIntOrNull() ?: 0)
                val offsetMs = offsetMin * 60_000L
                // Subtract the offset to get UTC; `<programme start>` times are local wall-clock.
                millis -= if (rest[0] == '+') offsetMs else -offsetMs
            }
            return millis
        }
    }
}
