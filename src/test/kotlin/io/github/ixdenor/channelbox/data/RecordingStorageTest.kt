/*
 * Drives the app's real container under Robolectric against a MockWebServer. Each test routes
 * paths to canned playlists, to segments read from src/test/streams, or to WebDAV status codes. It
 * then schedules a recording of a channel on that server, runs it at once through the recorder,
 * and inspects the saved RecordingEntity, the files on disk and the requests the server received.
 * setUp installs a synchronous test WorkManager and resets storage to the defaults before every
 * test. serve must be called before record, because record builds the channel's address from the
 * running server's URL.
 */
package io.github.ixdenor.channelbox.data

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.github.ixdenor.channelbox.App
import io.github.ixdenor.channelbox.player.PlayerStatus
import io.github.ixdenor.channelbox.ui.TvViewModel
import io.github.ixdenor.channelbox.waitOnMainLooper
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Recorder's and RecordingStorage's rules through the App's container: what each kind of stream
 * becomes on storage, where each storage puts it, and the reasons a recording fails.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingStorageTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val c get() = app.container
    private val server = MockWebServer()
    /**
     * The server's threads append to this list while the test thread iterates it, which is why it
     * is a copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Read once per test instance, so schedule, start and stop times all compare against one clock
     * reading.
     */
    private val now = System.currentTimeMillis()
    /**
     * Three MPEG-TS segments from the test stream folder; the assertions compare these exact bytes
     * with what reaches storage.
     */
    private val ts = (0..2).map { File("src/test/streams/hls/s$it.ts").readBytes() }
    private val dash = File("src/test/streams/dash")

    /**
     * Installs a dispatcher that logs every request and answers 404 whenever routes returns null,
     * then starts the server. Call it once per test, before record.
     */
    private fun serve(routes: (RecordedRequest) -> MockResponse?) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    private fun body(bytes: ByteArray) = MockResponse().setBody(Buffer().write(bytes))

    /** An ended HLS playlist of [names], with [tags] before each segment when given. */
    private fun playlist(vararg names: String, tags: (Int) -> String = { "" }) =
        "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n" +
            names.withIndex().joinToString("") { (i, n) -> tags(i) + "#EXTINF:1.0,\n$n\n" } + "#EXT-X-ENDLIST\n"

    /** Schedules [path] on this server (in a minute, so no worker starts it) and records it as its worker would. */
    private fun record(path: String, mimeHint: String? = null, stop: Long = now + 60_000): RecordingEntity = runBlocking {
        val channel = ChannelEntity(
            id = "c1", number = 1, name = "One", groupTitle = "News", logoUrl = null,
            streamUrl = server.url(path).toString(), epgId = null, mimeHint = mimeHint,
        )
        val id = c.recorder.schedule(channel, "Evening news", now + 60_000, stop, null)
        // By the time record returns, the row already carries its final status, error, path and
        // size, which every test asserts right afterwards.
        c.recorder.record(id)
        c.database.recordings().get(id)!!
    }

    private fun save(storage: StorageSettings) = runBlocking { c.settings.saveStorage(storage) }

    @Before
    fun setUp() {
        // The synchronous executor makes any work the container enqueues run on the calling thread
        // instead of in the background.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Every test starts from the default local-storage settings unless it saves others.
        save(StorageSettings())
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun webDavRecordingIsRecordedHereThenPutAndDeletedThere() {
        // The dav folder accepts PUT and DELETE anywhere below it and answers PROPFIND on the
        // folder itself with 207 Multi-Status. Every other path falls through to 404.
        serve { r ->
            when {
                r.path == "/live.m3u8" -> MockResponse().setBody(playlist("s0.ts", "s1.ts"))
                r.path == "/s0.ts" -> body(ts[0])
                r.path == "/s1.ts" -> body(ts[1])
                r.path!!.startsWith("/dav/") && r.method in setOf("PUT", "DELETE") -> MockResponse().setResponseCode(201)
                r.path == "/dav/rec/" && r.method == "PROPFIND" -> MockResponse().setResponseCode(207)
                else -> null
            }
        }
        val dav = StorageSettings(type = "webdav", davUrl = server.url("/dav/rec/").toString(), davUser = "u", davPass = "p")
        save(dav)
        val rec = record("/live.m3u8")

        assertEquals("done", rec.status)
        assertNull(rec.error)
        // The size is the two segments' byte counts added together, because both were written into
        // one .ts file in playlist order.
        assertEquals((ts[0].size + ts[1].size).toLong(), rec.sizeBytes)
        val put = requests.single { it.method == "PUT" }
        assertEquals(rec.filePath!!.toHttpUrl(), put.requestUrl)
        // filePath becomes the uploaded URL, placed under the configured folder and named from the
        // channel name, the programme title and the row id.
        assertTrue(rec.filePath!!, rec.filePath!!.startsWith(dav.davUrl) && rec.filePath!!.endsWith("_One - Evening news_${rec.id}.ts"))
        // The upload carries Basic authentication built from davUser and davPass.
        assertEquals(Credentials.basic("u", "p"), put.getHeader("Authorization"))
        assertArrayEquals(ts[0] + ts[1], put.body.readByteArray())
        // The local copy made while recording is gone once uploaded.
        assertEquals(emptyList<String>(), c.storage.localDirectory().list()!!.toList())

        // The settings' test button asks the folder with PROPFIND; delete removes the upload.
        assertNull(runBlocking { c.storage.test(dav) })
        // Depth 0 asks about the folder alone, not its contents. A null result from test means the
        // storage answered as expected.
        assertEquals("0", requests.single { it.method == "PROPFIND" }.getHeader("Depth"))
        runBlocking { c.recorder.delete(rec) }
        // Delete sends DELETE to the same path the upload was PUT to, and then removes the
        // database row.
        assertEquals(put.path, requests.single { it.method == "DELETE" }.path)
        assertNull(runBlocking { c.database.recordings().get(rec.id) })
    }

    @Test
    fun failedWebDavUploadKeepsTheRecordingOnThisBox() {
        // Everything except the playlist and its segment answers 507, so both the upload and the
        // folder check fail.
        serve { r ->
            when (r.path) {
                "/live.m3u8" -> MockResponse().setBody(playlist("s0.ts"))
                "/s0.ts" -> body(ts[0])
                else -> MockResponse().setResponseCode(507)
            }
        }
        save(StorageSettings(type = "webdav", davUrl = server.url("/dav").toString()))
        val rec = record("/live.m3u8")

        // A failed upload still leaves the status as done. The reason goes into error, and
        // filePath points at the file kept in localDirectory.
        assertEquals("done", rec.status)
        assertEquals("Upload to WebDAV failed (HTTP 507) – kept on this box", rec.error)
        assertEquals(File(c.storage.localDirectory(), File(rec.filePath!!).name).path, rec.filePath)
        assertArrayEquals(ts[0], File(rec.filePath!!).readBytes())
        // The failed check of the folder says why.
        assertEquals("Server answered HTTP 507", runBlocking { c.storage.test(StorageSettings(type = "webdav", davUrl = server.url("/dav").toString())) })
    }

    @Test
    fun aes128SegmentsAreDecryptedWithTheirOwnOrTheSequenceIv() {
        // The key bytes depend only on their index, so the served key.bin and encrypt always
        // agree.
        val key = ByteArray(16) { (it * 7).toByte() }
        val ivHex = "0x000102030405060708090a0b0c0d0e0f"
        // AES-128 in CBC mode with PKCS padding, as HLS AES-128 segments use. The recorder must
        // strip the padding to return the exact original ts bytes.
        fun encrypt(data: ByteArray, iv: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(data)
        // The IV from the first segment's key tag, as bytes 0 through 15.
        val explicitIv = ByteArray(16) { it.toByte() }
        // With no IV attribute, HLS uses the segment's media sequence number as a 16-byte
        // big-endian IV, so sequence 1 gives fifteen zero bytes followed by a 1.
        val sequenceIv = ByteArray(16).also { it[15] = 1 }   // the second segment, sequence 1
        // Both segments name the same key URI, but only the first carries an IV.
        serve { r ->
            when (r.path) {
                "/aes.m3u8" -> MockResponse().setBody(playlist("e0.ts", "e1.ts") { i ->
                    if (i == 0) "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=$ivHex\n" else "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                })
                "/key.bin" -> body(key)
                "/e0.ts" -> body(encrypt(ts[0], explicitIv))
                "/e1.ts" -> body(encrypt(ts[1], sequenceIv))
                else -> null
            }
        }
        val rec = record("/aes.m3u8")

        assertEquals("done", rec.status)
        // The output equals the plain segments joined, which holds only if the padding was removed
        // and each segment got the right IV.
        assertArrayEquals(ts[0] + ts[1], File(rec.filePath!!).readBytes())
        assertEquals("the key is fetched once", 1, requests.count { it.path == "/key.bin" })
    }

    @Test
    fun splitAudioHlsAndDashAreRecordedIntoAFolderThatDeleteRemoves() {
        // The master offers two variants that share audio group a; only the 800,000 bandwidth one
        // should be fetched. Paths under /dash/ are served from the test DASH folder, or answer
        // 404 when no such file exists there.
        serve { r ->
            when (r.path) {
                "/master.m3u8" -> MockResponse().setBody(
                    "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"audio.m3u8\"\n" +
                        "#EXT-X-STREAM-INF:BANDWIDTH=100000,AUDIO=\"a\"\nlow.m3u8\n" +
                        "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=32x18,AUDIO=\"a\"\nvideo.m3u8\n",
                )
                "/video.m3u8" -> MockResponse().setBody(playlist("v0.ts", "v1.ts"))
                "/audio.m3u8" -> MockResponse().setBody(playlist("a0.ts"))
                "/v0.ts" -> body(ts[0])
                "/v1.ts" -> body(ts[1])
                "/a0.ts" -> body(ts[2])
                else -> r.path!!.removePrefix("/dash/").takeIf { r.path!!.startsWith("/dash/") }
                    ?.let { File(dash, it) }?.takeIf { it.exists() }?.let { body(it.readBytes()) }
            }
        }
        // Split-audio HLS: the best variant and its audio, each with its playlist, under index.m3u8.
        val hls = record("/master.m3u8")
        assertEquals("done", hls.status)
        // For a split stream, filePath names an index playlist inside a folder of its own rather
        // than a single media file.
        val index = File(hls.filePath!!)
        assertEquals("index.m3u8", index.name)
        val folder = index.parentFile!!
        // Segments are renumbered from 000001 per track into video/ and audio/ subfolders, and
        // each subfolder has its own playlist.m3u8.
        assertArrayEquals(ts[0], File(folder, "video/000001.ts").readBytes())
        assertArrayEquals(ts[2], File(folder, "audio/000001.ts").readBytes())
        // The index rewrites both the audio rendition URI and the variant URI to point at the
        // local track playlists.
        assertTrue(index.readText(), "URI=\"audio/playlist.m3u8\"" in index.readText() && "video/playlist.m3u8" in index.readText())
        assertTrue(File(folder, "video/playlist.m3u8").readText().endsWith("#EXT-X-ENDLIST\n"))
        // Size counts every stored segment of both tracks: two video segments plus one audio
        // segment.
        assertEquals((ts[0].size + ts[1].size + ts[2].size).toLong(), hls.sizeBytes)
        // The lower-bandwidth variant is never requested.
        assertFalse(requests.any { it.path == "/low.m3u8" })
        // The program plays the folder back through its index.m3u8.
        val vm = TvViewModel(app)
        vm.playRecording(hls)
        assertTrue(waitOnMainLooper(20) { vm.player.status.value == PlayerStatus.Playing })

        // DASH: the init segment and media segments with a manifest.mpd of their own.
        val mpd = record("/dash/manifest.mpd")
        assertEquals("done", mpd.status)
        val manifest = File(mpd.filePath!!)
        assertEquals("manifest.mpd", manifest.name)
        val dashFolder = manifest.parentFile!!
        // The init segment is stored in v/ as init_0.mp4, the name the rewritten manifest refers
        // to.
        assertArrayEquals(File(dash, "init-stream0.m4s").readBytes(), File(dashFolder, "v/init_0.mp4").readBytes())
        val chunks = listOf("chunk-stream0-00001.m4s", "chunk-stream0-00002.m4s").map { File(dash, it).readBytes() }
        // Sorted by file name, the media chunks in v/ hold the source chunks' bytes in their
        // original order.
        assertEquals(chunks.map { it.toList() }, dashFolder.resolve("v").listFiles()!!.filter { it.name.endsWith(".m4s") }.sortedBy { it.name }.map { it.readBytes().toList() })
        // Size is the init segment plus both chunks.
        assertEquals((File(dash, "init-stream0.m4s").length() + chunks.sumOf { it.size }), mpd.sizeBytes)
        // The saved manifest is static, so DASH players treat it as on-demand rather than live.
        assertTrue(manifest.readText(), "type=\"static\"" in manifest.readText() && "v/init_0.mp4" in manifest.readText())

        // Deleting a folder recording removes the whole folder.
        runBlocking { c.recorder.delete(hls); c.recorder.delete(mpd) }
        assertFalse(folder.exists())
        assertFalse(dashFolder.exists())
    }

    @Test
    fun recordingsThatCannotRunFailWithTheReason() {
        // Only /ok.m3u8 is served, so /live.m3u8 and the Manifest path both answer 404.
        serve { r -> if (r.path == "/ok.m3u8") MockResponse().setBody(playlist("s0.ts")) else null }
        // A stop time already past when the recording runs counts as missed.
        assertEquals("Missed – the box was off or asleep", record("/live.m3u8", stop = now - 1).error)
        // The ism hint decides the outcome: the error names Smooth Streaming, not the 404 the
        // server would have given.
        val smooth = record("/live/Manifest", mimeHint = "ism")
        assertEquals("failed" to "Smooth Streaming channels can't be recorded yet", smooth.status to smooth.error)
        // A 404 on the playlist fails the recording with the HTTP code in the error.
        val gone = record("/live.m3u8")
        assertEquals("failed" to "Server answered HTTP 404", gone.status to gone.error)
        // A removable drive that isn't there.
        save(StorageSettings(type = "removable", removableIndex = 3))
        val unplugged = record("/ok.m3u8")
        assertEquals("failed" to "The USB drive / SD card isn't connected", unplugged.status to unplugged.error)
    }

    @Test
    fun stopCancelsAWaitingRecordingAndTidyUpFinishesOnesLeftRecording() = runBlocking {
        val dao = c.database.recordings()
        val channel = ChannelEntity(id = "c1", number = 1, name = "One", groupTitle = "", logoUrl = null, streamUrl = "http://127.0.0.1:9/x.m3u8", epgId = null)
        // The start is an hour away, so nothing begins recording before stop is called.
        val waiting = c.recorder.schedule(channel, "Later", now + 3_600_000, now + 7_200_000, null)
        // Stopping a recording that has not started marks it cancelled.
        c.recorder.stop(dao.get(waiting)!!)
        assertEquals("cancelled", dao.get(waiting)!!.status)

        // Left "recording" past their end (the box went off): kept if something reached disk.
        val part = File(c.storage.localDirectory(), "part.ts").apply { writeBytes(ts[0]) }
        // Each of these three is a copy of the cancelled row, inserted as a new row whose returned
        // id the checks use. They differ only in status, stop and filePath.
        val kept = dao.insert(dao.get(waiting)!!.copy(id = 0, status = "recording", stop = now - 1, filePath = part.path))
        val empty = dao.insert(dao.get(waiting)!!.copy(id = 0, status = "recording", stop = now - 1, filePath = null))
        val running = dao.insert(dao.get(waiting)!!.copy(id = 0, status = "recording", stop = now + 60_000))
        // tidyUp settles rows left in recording whose stop has passed. One with a file becomes
        // done, sized from that file; one with no path fails; one still within its time stays
        // recording.
        c.recorder.tidyUp()
        assertEquals("done" to ts[0].size.toLong(), dao.get(kept)!!.let { it.status to it.sizeBytes })
        assertEquals("failed", dao.get(empty)!!.status)
        assertEquals("recording", dao.get(running)!!.status)
    }

    @Test
    fun storageTellsWhereRecordingsGoAndWhyItCantBeReached() = runBlocking {
        val s = c.storage
        // Local storage is described with its free space in MB or GB.
        assertTrue(s.describe(StorageSettings()), Regex("This box · [\\d.]+ (MB|GB) free").matches(s.describe(StorageSettings())))
        assertEquals("WebDAV · https://dav.local/rec", s.describe(StorageSettings(type = "webdav", davUrl = "https://dav.local/rec")))
        // An SMB target is shown as a UNC path: host with port, then share, then folder.
        assertEquals("Network share · \\\\nas:1445\\media\\TV", s.describe(StorageSettings(type = "smb", smbHost = "nas:1445", smbShare = "media", smbPath = "TV")))
        assertEquals("USB / SD card not found", s.describe(StorageSettings(type = "removable", removableIndex = 3)))

        assertNull(s.test(StorageSettings()))
        // describe and test word the same absent drive differently.
        assertEquals("No USB drive / SD card found", s.test(StorageSettings(type = "removable", removableIndex = 3)))
        // An SMB setting with no host is refused with a prompt for both the server and the share.
        assertEquals("Enter the server and share name", s.test(StorageSettings(type = "smb", smbShare = "rec")))
        // The real share (started by .ci/run) refuses a wrong password.
        val wrong = s.test(StorageSettings(type = "smb", smbHost = "127.0.0.1:1445", smbShare = "rec", smbUser = "channelbox", smbPass = "wrong"))
        assertNotNull(wrong)
        // The error text carries the server's status name.
        assertTrue(wrong, "LOGON_FAILURE" in wrong!!)
        // ...and the refused login leaves no connection to it open.
        assertTrue(waitOnMainLooper(5) { Thread.getAllStackTraces().keys.none { it.name.startsWith("Packet Reader for 127.0.0.1") } })

        // join trims the slashes around the folder and joins the parts with backslashes, the form
        // SMB paths take; an empty folder leaves the bare file name.
        assertEquals("Channelbox\\2024\\a.ts", Smb.join("/Channelbox/2024/", "a.ts"))
        assertEquals("a.ts", Smb.join("", "a.ts"))
        // pathOf drops the scheme, host and share from an smb URL and keeps the rest, separated by
        // backslashes.
        assertEquals("Channelbox\\2024\\a.ts", Smb.pathOf("smb://nas:1445/media/Channelbox/2024/a.ts"))
    }
}
