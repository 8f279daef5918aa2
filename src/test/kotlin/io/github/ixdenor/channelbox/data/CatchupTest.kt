/*
 * Checks Catchup's URL building in each catch-up mode, the inputs it refuses, and its token
 * formatting, all with one fixed hour-long programme and a "now" two hours after its start.
 */
package io.github.ixdenor.channelbox.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CatchupTest {
    // 2023-11-14 22:13:20 UTC .. one hour later; "now" is two hours after the start
    private val start = 1_700_000_000_000L
    private val end = start + 3_600_000L
    private val now = start + 7_200_000L

    /**
     * The fixed times go in as milliseconds, and the expected URLs show them as seconds: start
     * 1700000000 and end 1700003600.
     */
    private fun url(live: String, type: String?, source: String?) = Catchup.buildUrl(live, type, source, start, end, now)

    @Test
    fun buildsUrlInEachMode() {
        // shift adds utc=start and lutc=now (1700007200, not the end), joined with & because the
        // URL already has a query.
        assertEquals("http://h/live.m3u8?x=1&utc=1700000000&lutc=1700007200", url("http://h/live.m3u8?x=1", "shift", null))
        assertEquals("http://h/live.m3u8?utc=1700000000&lutc=1700007200", url("http://h/live.m3u8", "timeshift", null))
        assertEquals("http://h/s?from=1700000000&d=3600", url("http://h/s", "append", "?from={utc}&d={duration}"))
        // flussonic puts the start and the 3600 s length into the file name and keeps the query.
        assertEquals("http://h/ch/index-1700000000-3600.m3u8?t=1", url("http://h/ch/index.m3u8?t=1", "flussonic", null))
        assertEquals("http://h/ch/timeshift_abs-1700000000.ts", url("http://h/ch/mpegts", "flussonic", null))
        // xc turns /live/ into /timeshift/ and inserts the length in minutes (3600 s / 60 = 60)
        // and the start before the stream id.
        assertEquals("http://h/timeshift/u/p/60/2023-11-14:22-13/42.ts", url("http://h/live/u/p/42.ts", "xc", null))
        assertEquals("http://cu/1700000000/1700003600", url("http://h/a", null, "http://cu/{start}/{end}"))
        assertEquals("http://h/a?utc=1700000000&lutc=1700007200", url("http://h/a", "default", null))
        // the Kodi-style options after '|' stay at the end
        assertEquals("http://h/a?utc=1700000000&lutc=1700007200|User-Agent=x", url("http://h/a|User-Agent=x", "shift", null))
    }

    @Test
    fun refusesWhatCannotBeBuilt() {
        assertNull(url("http://h/a", "xc", null)) // no numeric stream id
        assertNull(url("http://h/a", null, null))
        assertFalse(Catchup.isAvailable("shift", null, 0))
        assertFalse(Catchup.isAvailable("disabled", "", 3))
        assertTrue(Catchup.isAvailable(null, "http://cu/{utc}", 3))
    }

    /**
     * These times are in seconds: 6400 - 1000 = 5400 s, which {duration:60} shows as 90.
     */
    @Test
    fun formatsTokens() {
        // duration ends at "now" when the range runs past it; {duration:60} is in minutes
        assertEquals("90|5400|10000", Catchup.format("{duration:60}|{offset}|\${end}", 1000, 10_000, 6400))
        // Hour 22 UTC plus Tokyo's nine hours gives 07 on the next day, and the {tz=...} token
        // itself renders as nothing.
        assertEquals("2023-11-15 07", Catchup.format("{Y}-{m}-{d} {H}{tz=Asia/Tokyo}", 1_700_000_000, 0, 0))
    }
}
