package io.github.ixdenor.channelbox

import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.data.RecordingEntity
import io.github.ixdenor.channelbox.data.Smb
import io.github.ixdenor.channelbox.data.StorageSettings
import io.github.ixdenor.channelbox.data.StreamSpec
import io.github.ixdenor.channelbox.player.SmbDataSource
import io.github.ixdenor.channelbox.player.Timeshift
import io.github.ixdenor.channelbox.ui.formatDuration
import io.github.ixdenor.channelbox.ui.formatSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.EnumSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Recordings, timeshift and recording storage as a person uses them: a live HLS channel from a local
 * server (three one-second segments made by ffmpeg, in src/test/streams/hls), the program started
 * from its launcher intent and driven with the remote. Each job is a class of its own below, and
 * surefire gives each class a JVM of its own: Compose's main-thread dispatcher, the view-model
 * factory and the settings store live in statics that a second start in one JVM finds stale.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
abstract class RecordingsTest {
    protected val app get() = RuntimeEnvironment.getApplication() as App
    protected val c get() = app.container
    protected val server = MockWebServer()
    protected val hour = 3_600_000L
    protected val now = System.currentTimeMillis()
    protected val segments = (0..2).map { File("src/test/streams/hls/s$it.ts").readBytes() }
    protected val segmentsServed = AtomicInteger()

    /** The Samba share that .ci/run starts on this machine. */
    protected val share = StorageSettings(
        type = "smb", smbHost = "127.0.0.1:1445", smbShare = "rec", smbPath = "Channelbox",
        smbUser = "channelbox", smbPass = "recpass",
    )

    protected fun xmltvTime(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

    /** A live window of three one-second segments that moves on every second; segment n is file n % 3. */
    protected fun livePlaylist(): String {
        val first = (System.currentTimeMillis() - now) / 1000
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:$first\n" +
            (first..first + 2).joinToString("") { "#EXTINF:1.0,\nseg$it.ts\n" }
    }

    protected fun guide() = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" +
        "<channel id=\"one.tv\"><display-name>One</display-name></channel>\n" +
        "<programme start=\"${xmltvTime(now - hour)}\" stop=\"${xmltvTime(now + hour)}\" channel=\"one.tv\"><title>Evening news</title></programme>\n" +
        "<programme start=\"${xmltvTime(now + hour)}\" stop=\"${xmltvTime(now + 2 * hour)}\" channel=\"one.tv\"><title>Late film</title></programme>\n" +
        "</tv>\n"

    /** Serves the channel, its playlist and guide, loads them into the program and starts it. */
    protected fun start(): TvScreen {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path == "/list.m3u" -> MockResponse().setBody(
                        "#EXTM3U x-tvg-url=\"${server.url("/guide.xml")}\"\n" +
                            "#EXTINF:-1 tvg-id=\"one.tv\" group-title=\"News\",One\n${server.url("/live.m3u8")}\n",
                    )
                    path == "/guide.xml" -> MockResponse().setBody(guide())
                    path == "/live.m3u8" -> MockResponse().setBody(livePlaylist())
                        .setHeader("Content-Type", "application/vnd.apple.mpegurl")
                    path.startsWith("/seg") -> {
                        segmentsServed.incrementAndGet()
                        val n = path.removePrefix("/seg").removeSuffix(".ts").toInt()
                        MockResponse().setBody(Buffer().write(segments[n % 3])).setHeader("Content-Type", "video/mp2t")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        runBlocking {
            // The settings outlive each test's App: only this test's playlist, recordings kept on this box.
            c.settings.current().playlists.forEach { c.settings.removePlaylist(it.id) }
            c.settings.saveStorage(StorageSettings())
            c.settings.savePlaylist(Playlist(id = "rec$now", m3uUrl = server.url("/list.m3u").toString()))
            assertTrue(c.repository.refresh {})
        }
        val tv = TvScreen.launch()
        assertTrue("nothing plays: ${tv.texts()}", tv.waitFor { tv.vm.current.value?.name == "One" })

        return tv
    }

    protected fun recordings(): List<RecordingEntity> = runBlocking { c.database.recordings().getAll() }

    /**
     * Waits until [text] is on screen, then a moment more (a dialog or page takes its focus 50 ms of
     * real time after it shows) and draws a frame: Compose lays out what changed when it draws, and
     * the D-pad moves focus by those places.
     */
    protected fun TvScreen.shows(text: String, seconds: Int = 10) =
        waitFor(seconds) { texts().any { text in it } }.also {
            waitFor(1) { false }
            frame()
        }

    /** From live TV: the groups menu, its rail, then the rail entry [down] steps below Live TV. */
    protected fun TvScreen.openFromRail(down: Int) {
        press("DPAD_LEFT")
        press("DPAD_LEFT")
        repeat(down) { press("DPAD_DOWN") }
        press("DPAD_CENTER")
    }

    @Before
    fun setUp() {
        // WorkManager bound to this test's App; its TestDriver stands in for the passing of time.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        WorkManager.getInstance(app).cancelAllWork()
        server.shutdown()
    }
}

class HlsChannelTest : RecordingsTest() {
    @Test
    fun liveHlsChannelFromThePlaylistPlays() {
        val tv = start()
        assertTrue(tv.vm.player.status.value.toString(), tv.waitFor(20) { tv.vm.player.exo.isPlaying })
        assertEquals(server.url("/live.m3u8").toString(), tv.vm.player.exo.currentMediaItem?.localConfiguration?.uri.toString())
    }
}

class RecordNowTest : RecordingsTest() {
    @Test
    fun recordNowStopPlayAndDeleteFromTheRecordingsScreen() {
        val tv = start()
        // Hold OK: the live controls, then their record button.
        tv.hold("DPAD_CENTER")
        tv.press("DPAD_LEFT")
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("● Recording: Evening news"))
        val started = tv.waitFor(15) { recordings().singleOrNull()?.let { it.status == "recording" && it.sizeBytes > 0 } == true }
        assertTrue("${recordings()} ${segmentsServed.get()}", started)
        tv.waitFor(2) { false }
        // Down hides the controls; the Record key stops it.
        tv.press("DPAD_DOWN")
        tv.press("MEDIA_RECORD")
        val stopped = tv.waitFor { recordings().single().status == "done" }
        assertTrue("${recordings()} ${tv.texts()}", stopped)
        val rec = recordings().single()
        val file = File(rec.filePath!!)
        assertTrue(file.path.endsWith(".ts"))
        assertEquals(file.length(), rec.sizeBytes)
        assertTrue(rec.sizeBytes >= segments.sumOf { it.size })
        assertEquals(0x47, file.readBytes()[0].toInt())

        // The recordings screen lists it with its status, size and duration.
        tv.openFromRail(1)
        assertTrue(tv.texts().toString(), tv.shows("Evening news"))
        val texts = tv.texts()
        assertTrue(texts.toString(), texts.any { "One · " in it && formatSize(rec.sizeBytes) in it && formatDuration(rec.stop - rec.start) in it })
        assertTrue(texts.toString(), "✓ ${formatSize(rec.sizeBytes)}" in texts)

        // OK plays it with the transport bar; Back returns to the list.
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Close"))
        assertEquals(android.net.Uri.fromFile(file), tv.vm.player.exo.currentMediaItem?.localConfiguration?.uri)
        tv.press("BACK")
        assertTrue(tv.texts().toString(), tv.waitFor { tv.texts().take(1) == listOf("Recordings") })

        // Hold OK: its menu (Play, Delete, Close); Delete removes the row and the file.
        tv.hold("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Delete"))
        tv.press("DPAD_RIGHT")
        tv.press("DPAD_CENTER")
        assertTrue(tv.waitFor { recordings().isEmpty() })
        assertFalse(file.exists())
        assertTrue(tv.texts().toString(), tv.shows("No recordings yet."))
    }
}

class ScheduledRecordingTest : RecordingsTest() {
    @Test
    fun programmeScheduledFromTheGuideIsStartedByItsWorkerAtItsTime() {
        val tv = start()
        // The guide, the next programme, hold OK for its menu: Record.
        tv.press("DPAD_RIGHT")
        tv.press("DPAD_RIGHT")
        tv.hold("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Record"))
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Recording scheduled: Late film"))
        val scheduled = recordings().single()
        assertEquals("scheduled", scheduled.status)
        assertEquals((now + hour - 60_000L).toDouble(), scheduled.start.toDouble(), 1_000.0)

        // The worker waits for the programme's time; nothing is fetched before.
        val wm = WorkManager.getInstance(app)
        val work = wm.getWorkInfosForUniqueWork("recording-${scheduled.id}").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(scheduled.start.toDouble(), work.nextScheduleTimeMillis.toDouble(), 5_000.0)
        val served = segmentsServed.get()
        tv.waitFor(1) { false }
        assertEquals("scheduled", recordings().single().status)

        // Its time comes: the worker records.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        assertTrue(tv.waitFor(15) { recordings().single().let { it.status == "recording" && it.sizeBytes > 0 } })
        assertTrue(segmentsServed.get() > served)

        // Recordings → hold OK → Stop recording.
        tv.press("BACK")
        tv.press("BACK")
        tv.openFromRail(1)
        assertTrue(tv.texts().toString(), tv.shows("Late film"))
        tv.hold("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Stop recording"))
        tv.press("DPAD_RIGHT")
        tv.press("DPAD_CENTER")
        val stopped = tv.waitFor { recordings().single().status == "done" }
        assertTrue("${recordings()} ${tv.texts()} ${wm.getWorkInfoById(work.id).get()}", stopped)
        val rec = recordings().single()
        assertEquals(File(rec.filePath!!).length(), rec.sizeBytes)
        assertTrue(tv.shows("✓ ${formatSize(rec.sizeBytes)}"))
    }
}

class NetworkShareRecordingTest : RecordingsTest() {
    @Test
    fun recordingGoesToTheNetworkShareChosenInSettings() {
        val tv = start()
        // Settings → Recordings → Save recordings to → Network share (SMB).
        tv.openFromRail(2)
        assertTrue(tv.shows("Where recordings are saved"))
        repeat(3) { tv.press("DPAD_DOWN") }
        assertTrue(tv.texts().toString(), tv.shows("This box · "))
        // Right lands on the row level with the category (the last); up twice reaches the first.
        tv.press("DPAD_RIGHT")
        tv.press("DPAD_UP")
        tv.press("DPAD_UP")
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("This device"))
        tv.press("DPAD_DOWN")
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Server (host or host:port)"))
        // Each field's Next (Enter) moves on: server, share, folder (kept), user, password, domain, Test.
        for (text in listOf(share.smbHost, share.smbShare, "", share.smbUser, share.smbPass, "")) {
            if (text.isNotEmpty()) tv.type(text)
            tv.press("ENTER")
        }
        tv.press("DPAD_CENTER")
        assertTrue(tv.waitFor(20) { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Connected – it works", ShadowToast.getTextOfLatestToast())
        tv.press("DPAD_DOWN")
        tv.press("DPAD_CENTER")
        assertTrue(tv.texts().toString(), tv.shows("Network share · \\\\127.0.0.1:1445\\rec\\Channelbox"))
        assertEquals(share, runBlocking { c.settings.current().storage })

        // The Record key's own call (RecordNowTest presses the key): record, then stop.
        tv.vm.toggleRecordCurrent()
        assertTrue(tv.waitFor(15) { recordings().singleOrNull()?.status == "recording" })
        tv.waitFor(3) { false }
        tv.vm.toggleRecordCurrent()
        assertTrue(tv.waitFor { recordings().single().status == "done" })
        val rec = recordings().single()
        assertTrue(rec.filePath!!, rec.filePath!!.startsWith("smb://127.0.0.1:1445/rec/Channelbox/") && rec.filePath!!.endsWith(".ts"))
        assertTrue(rec.sizeBytes >= segments.sumOf { it.size })
        val onShare = Smb.connect(share).use { conn ->
            conn.share.openFile(
                Smb.pathOf(rec.filePath!!), EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN, null,
            ).use { it.inputStream.readBytes() }
        }
        assertEquals(rec.sizeBytes, onShare.size.toLong())
        assertEquals(0x47, onShare[0].toInt())
        // The player's reader of the share, with its bandwidth meter: a start past the end fails as a read error.
        val source = SmbDataSource { share }.apply { addTransferListener(DefaultBandwidthMeter.Builder(app).build()) }
        assertThrows(IOException::class.java) { source.open(DataSpec.Builder().setUri(rec.filePath!!).setPosition(rec.sizeBytes + 1).build()) }

        // Deleting it removes it from the share.
        runBlocking { c.recorder.delete(rec) }
        assertFalse(Smb.connect(share).use { it.share.fileExists(Smb.pathOf(rec.filePath!!)) })
    }
}

class TimeshiftTest : RecordingsTest() {
    @Test
    fun aBufferStartedAgainKeepsWritingOnceTheStoppedOneWindsDown() {
        // A live MPEG-TS stream that trickles in, so the stopped buffer still waits on a read when the next starts.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(ByteArray(4_000_000)))
                .setHeader("Content-Type", "video/mp2t").throttleBody(16 * 1024, 250, TimeUnit.MILLISECONDS)
        }
        server.start()
        val timeshift = Timeshift(File(app.cacheDir, "timeshift"), c.recorder)
        val spec = StreamSpec(server.url("/live.ts").toString(), emptyMap(), null, null)
        val scope = CoroutineScope(Dispatchers.IO)
        timeshift.start(spec, scope)
        assertTrue(waitOnMainLooper { (timeshift.file?.length() ?: 0) > 0 })
        timeshift.start(spec, scope)
        assertTrue(waitOnMainLooper { (timeshift.file?.length() ?: 0) >= 64 * 1024 })
        assertTrue(timeshift.writing)
        assertNull(timeshift.lastError)
        timeshift.stop()
    }

    @Test
    fun pauseBuffersLivePlayResumesBehindAndGoLiveReturns() {
        val tv = start()
        tv.press("MEDIA_PLAY_PAUSE")
        assertTrue(tv.texts().toString(), tv.shows("Paused"))
        val buffer = File(app.cacheDir, "timeshift/buffer.ts")
        assertTrue(tv.waitFor(10) { buffer.length() > 0 })
        // Two seconds pass on the box's clock while it is paused.
        tv.waitFor(2) { false }
        tv.idle(2_000)
        // Play resumes from the buffer, behind live; the badge says by how much.
        tv.press("MEDIA_PLAY_PAUSE")
        assertTrue(tv.waitFor(15) { tv.vm.shift.value?.onBuffer == true })
        assertEquals(android.net.Uri.fromFile(buffer), tv.vm.player.exo.currentMediaItem?.localConfiguration?.uri)
        assertFalse(tv.vm.player.isLive)
        assertTrue(tv.texts().toString(), tv.shows("−0:0"))
        assertTrue(tv.vm.behindLiveMs() >= 2_000)
        // Go live: the buffer goes and the channel plays live again.
        assertNotNull(tv.vm.shift.value)
        tv.press("MEDIA_FAST_FORWARD")
        assertTrue(tv.waitFor { tv.vm.shift.value == null })
        assertTrue(tv.vm.player.isLive)
        assertFalse(buffer.exists())
        assertFalse(tv.texts().toString(), tv.texts().any { it.startsWith("Paused") || it.startsWith("−") })
    }
}
