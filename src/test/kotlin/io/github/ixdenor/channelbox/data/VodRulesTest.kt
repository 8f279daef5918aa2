/*
 * Checks how playlist entries become movies, series and episodes, and the rules built on top of
 * that. VodClassifier decides each entry's kind, VodBuilder turns classified entries into rows
 * grouped by series, and VodWriter stores one full load. TvViewModel keeps watch progress and
 * searches the library. entry builds a ParsedChannel in which only the name, URL and group vary.
 * The database tests write through VodWriter on Dispatchers.IO and close each load with finish.
 */
package io.github.ixdenor.channelbox.data

import android.os.Looper
import io.github.ixdenor.channelbox.App
import io.github.ixdenor.channelbox.ui.TvViewModel
import io.github.ixdenor.channelbox.ui.libraryRaw
import io.github.ixdenor.channelbox.ui.persistVodProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the movies & series jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class VodRulesTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun entry(name: String, url: String, group: String = "Films") =
        ParsedChannel(name = name, number = null, group = group, logo = null, url = url, epgId = null, catchupDays = 0)

    @Test
    fun entriesAreToldApartByPathThenByExtensionAndName() {
        // A /movie/ or /series/ path fixes the kind whatever the name says. A .ts or .m3u8 stream
        // under /live/ stays live even with an episode-like name. Elsewhere a file extension such
        // as .mkv or .mp4, with any query ignored, means an episode when the name has SxxEyy and a
        // movie otherwise.
        assertEquals(VodClassifier.Kind.MOVIE, VodClassifier.kind("http://h/movie/u/p/1.mkv", "Anything"))
        assertEquals(VodClassifier.Kind.EPISODE, VodClassifier.kind("http://h/series/u/p/2.mp4", "No pattern"))
        assertEquals(VodClassifier.Kind.EPISODE, VodClassifier.kind("http://h/v/a.mkv?x=1", "Show S01E02"))
        assertEquals(VodClassifier.Kind.MOVIE, VodClassifier.kind("http://h/v/a.mp4", "A Film (2020)"))
        assertEquals(VodClassifier.Kind.LIVE, VodClassifier.kind("http://h/live/1.ts", "News S01E02"))
        assertEquals(VodClassifier.Kind.LIVE, VodClassifier.kind("http://h/live/1.m3u8", "News"))
        // Dots in the show name count as spaces, and the text after the dash becomes the episode
        // title.
        assertEquals(VodClassifier.EpisodeName("The Show", 2, 5, "Title"), VodClassifier.episodeName("The.Show.S02E05 - Title"))
        assertNull(VodClassifier.episodeName("A Film (2020)"))
    }

    @Test
    fun episodesOfOneShowShareOneSeriesRow() {
        // One builder serves a whole load, since it remembers which series it has already emitted.
        val b = VodBuilder("p")
        val rows = b.add(entry("Show S01E02 Two", "http://h/v/2.mp4", "Drama"), VodClassifier.Kind.EPISODE) +
            b.add(entry("show s01e01 One", "http://h/v/1.mp4", "Drama"), VodClassifier.Kind.EPISODE) +
            b.add(entry("Film", "http://h/v/f.mp4"), VodClassifier.Kind.MOVIE) +
            b.add(entry("Unnamed part", "http://h/series/u/p/9.mp4", "Other Show"), VodClassifier.Kind.EPISODE)
        // A series row appears only with a show's first episode. Show and show fall under one
        // series, which keeps the first spelling seen.
        val series = rows.filter { it.kind == VodKind.SERIES }
        assertEquals(listOf("Show", "Other Show"), series.map { it.title })
        val episodes = rows.filter { it.kind == VodKind.EPISODE }
        assertEquals(listOf(series[0].seriesKey, series[0].seriesKey, series[1].seriesKey), episodes.map { it.seriesKey })
        // A /series/ entry without SxxEyy takes its group as the series and its whole name as the
        // title.
        assertEquals(listOf("Two" to 2, "One" to 1, "Unnamed part" to 4), episodes.map { it.title to it.episode })
        // A movie's id comes from vodId of the playlist id and the URL, so reloading the same
        // entry keeps the same id.
        assertEquals(vodId("p", "http://h/v/f.mp4"), rows.single { it.kind == VodKind.MOVIE }.id)
    }

    @Test
    fun anM3uOfXtreamStreamsYieldsTheLoginForTheApi() {
        // The user name is URL-decoded from the path, so u%20s becomes u s. A URL without the
        // movie or series path pattern gives no login.
        assertEquals(XtreamClient.Login("http://h:8080", "u s", "p"), XtreamClient.Login.fromStreamUrl("http://h:8080/movie/u%20s/p/1.mkv"))
        assertNull(XtreamClient.Login.fromStreamUrl("http://h/vod/1.mp4"))
        assertEquals(XtreamClient.Login("http://h", "u", "p"), XtreamClient.Login.fromM3uUrl("http://h/get.php?username=u&password=p&type=m3u_plus"))
    }

    @Test
    fun aReloadReplacesTheRowsAndDropsWhatIsGone() = runBlocking {
        val db = app.container.database
        // Each call is one complete load: rows are added, and finish then replaces the playlist's
        // previous set.
        fun load(vararg names: String) = VodWriter(db, "p").run {
            val b = VodBuilder("p")
            for (n in names) b.add(entry(n, "http://h/v/$n.mp4"), VodClassifier.Kind.MOVIE).forEach(::add)
            finish()
        }
        withContext(Dispatchers.IO) {
            load("a", "b")
            load("b", "c")
        }
        // a, absent from the second load, is dropped, and b appears only once.
        assertEquals(listOf("b", "c"), db.vod().allItems(VodKind.MOVIE, 0).map { it.title }.sorted())
    }

    @Test
    fun progressIsKeptFromHalfAMinuteAndOfferedFromAMinuteUntilNearlyTheEnd() = runBlocking {
        val vm = TvViewModel(app)
        val item = VodEntity(
            id = "p|m", playlistId = "p", kind = VodKind.MOVIE, title = "M", category = "Films", poster = null,
            url = "http://h/m.mp4", headers = null, seriesKey = null, season = 0, episode = 0, added = 0,
            sortIndex = 0, plot = null, rating = null, year = null,
        )
        val hour = 3_600_000L
        // For an hour-long item: 20 s is under the half-minute floor and is not stored. 45 s is
        // stored but, being under a minute, offers no resume. Half an hour is offered. 96% of the
        // length clears the saved progress.
        vm.persistVodProgress(hour, 20_000, item, null)
        assertNull(app.container.repository.vod.progress(item.id))
        vm.persistVodProgress(hour, 45_000, item, null)
        assertEquals(45_000L, app.container.repository.vod.progress(item.id)!!.position)
        assertNull(vm.vodResumeAt(item))
        vm.persistVodProgress(hour, hour / 2, item, null)
        assertEquals(hour / 2, vm.vodResumeAt(item))
        vm.persistVodProgress(hour, hour * 96 / 100, item, null)
        assertNull(app.container.repository.vod.progress(item.id))
    }

    @Test
    fun searchMatchesPartsOfTitlesAndTakesWildcardsLiterally() = runBlocking {
        val db = app.container.database
        fun load() = VodWriter(db, "p").run {
            val b = VodBuilder("p")
            // Each URL is built from the name's length (10, 9 and 11), so the three movies get
            // distinct ids.
            for (n in listOf("Red Planet", "100% Love", "1000 Lovers")) b.add(entry(n, "http://h/v/${n.length}.mp4"), VodClassifier.Kind.MOVIE).forEach(::add)
            finish()
        }
        withContext(Dispatchers.IO) { load() }
        val vm = TvViewModel(app)
        // Its start drops the rows of playlists the settings don't name: they go in again after that.
        repeat(100) { if (db.vod().count(VodKind.MOVIE) > 0) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) } }
        assertEquals(0, db.vod().count(VodKind.MOVIE))
        withContext(Dispatchers.IO) { load() }
        // The query is trimmed and matched anywhere in the title, ignoring case, so " plan " finds
        // Red Planet.
        assertEquals(listOf("Red Planet"), libraryRaw(vm, " plan ", VodKind.MOVIE, null).map { it.title })
        // % is matched literally, so "0% L" finds 100% Love but not 1000 Lovers, which a SQL LIKE
        // wildcard would also match.
        assertEquals(listOf("100% Love"), libraryRaw(vm, "0% L", VodKind.MOVIE, null).map { it.title })
    }
}
