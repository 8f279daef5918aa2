/*
 * Tests the app's start-up paths under Robolectric: the screen-on and boot broadcasts, the phone
 * link, the update check, download and installer hand-off, the WorkManager refresh schedule, and
 * the idle close with its exit question. A shared abstract base supplies the application, its
 * settings and nextStarted, which advances the simulated main looper until an activity start is
 * recorded. Each scenario sits in its own subclass. Tests that change a setting put it back in
 * finally so that later tests meet the defaults.
 */
package io.github.ixdenor.channelbox

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.github.ixdenor.channelbox.data.BackAction
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.ui.TvViewModel.UpdateState
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

/** The start-up services: wake and boot start, the phone link, app updates and background refresh. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
/** The screen-launching tests each run in a class, so a JVM, of their own: one launch per JVM stays independent. */
abstract class StartupServicesBase {
    /**
     * Read afresh on every access, so each test sees its own Robolectric application.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val settings get() = app.container.settings

    /** Runs the main thread (simulated time) until an activity is started, up to [seconds] of real time. */
    protected fun nextStarted(seconds: Int = 5): Intent? {
        // The deadline is in wall-clock time, while each round moves simulated time forward by 500
        // ms. With the default of 5 seconds and the 20 ms sleeps, that is at most about 250
        // rounds, or roughly 125 simulated seconds.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // Reading nextStartedActivity removes the recorded intent, so each start is returned
            // only once.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        // A null result after the deadline is what the negative checks assert.
        return null
    }

}

class StartupServicesTest : StartupServicesBase() {
    @Test
    fun screenOnBringsTheAppBackOnlyWithStartOnWake() {
        MainActivity.onScreen = false // earlier tests in this JVM leave their activity started
        // With the setting off, a screen-on broadcast must start nothing within 2 seconds.
        runBlocking { settings.setStartOnWake(false) }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertNull(nextStarted(2))

        runBlocking { settings.setStartOnWake(true) }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        val started = nextStarted()
        assertEquals(MainActivity::class.java.name, started?.component?.className)
        // The flag is required because the start comes from a receiver rather than from an
        // activity.
        assertTrue(started!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Once it is on screen, the later attempts leave it be.
        MainActivity.onScreen = true
        try {
            assertNull(nextStarted(2))
        } finally {
            // Reset in finally so that the other tests in this JVM see the activity as off screen.
            MainActivity.onScreen = false
        }
    }

    @Test
    fun bootStartsTheAppOnlyWithStartWithTheBox() {
        MainActivity.onScreen = false
        runBlocking { settings.setStartOnBoot(false) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Boot is gated by its own setting, separate from the wake setting tested above.
        assertNull(nextStarted(2))

        runBlocking { settings.setStartOnBoot(true) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    }

}

class PhoneLinkTest : StartupServicesBase() {
    @Test
    fun aFormSentFromThePhoneFillsTheSetupFields() {
        // With no playlists saved, the setup screen comes up and shows the phone link address.
        runBlocking { settings.current().playlists.forEach { settings.removePlaylist(it.id) } }
        val tv = TvScreen.launch()
        var url: String? = null
        assertTrue(tv.texts().toString(), tv.waitFor { tv.texts().firstOrNull { it.startsWith("http://") }.also { url = it } != null })

        // The name is sent with surrounding spaces, and the final assertion finds it trimmed as
        // "Phone list".
        val form = FormBody.Builder().add("type", "m3u").add("name", " Phone list ")
            .add("url", "http://127.0.0.1:9/phone.m3u").add("epg", "http://127.0.0.1:9/guide.xml").build()
        OkHttpClient().newCall(Request.Builder().url(url!!).post(form).build()).execute().use {
            assertEquals(200, it.code)
            assertTrue(it.body!!.string().contains("Sent"))
        }
        // The fields fill asynchronously after the POST returns, so the test waits for the
        // playlist URL to appear.
        assertTrue(tv.texts().toString(), tv.waitFor { "http://127.0.0.1:9/phone.m3u" in tv.texts() })
        assertTrue(tv.texts().toString(), "Phone list" in tv.texts() && "http://127.0.0.1:9/guide.xml" in tv.texts())
    }

}

class UpdateTest : StartupServicesBase() {
    @Test
    fun anUpdateFromTheFeedIsDownloadedAndHandedToTheInstaller() {
        val feed = MockWebServer()
        feed.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Maps each request path to a file under stubs/releasefeed and answers 404 when
                // there is none, so both latest.json and the APK are served from that directory.
                val file = File("stubs/releasefeed", request.requestUrl!!.encodedPath.removePrefix("/"))
                return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes())) else MockResponse().setResponseCode(404)
            }
        }
        feed.start()
        try {
            // With the automatic check off, only the manual check below queries the feed; it is
            // switched back on in finally.
            runBlocking { settings.setAutoUpdateCheck(false) }
            val tv = TvScreen.launch()
            // Must be set before checkForUpdates so that the check reads the mock feed.
            tv.vm.updater.feedUrl = feed.url("/latest.json").toString()
            tv.vm.checkForUpdates(manual = true)
            assertTrue(tv.waitFor { "Channelbox 2.0.0 is available" in tv.texts() })
            val release = (tv.vm.update.value as UpdateState.Available).release
            assertTrue(release.notes.contains("release notes"))

            // Not yet allowed to install apps: the permission screen opens first, nothing is downloaded.
            tv.vm.startUpdate()
            tv.idle(150)
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity?.action)
            assertFalse(File(app.filesDir, "update.apk").exists())

            // Allowed there, then back in the app: the download runs and goes to the installer.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // Stopping and then starting the activity stands in for returning from the permission
            // screen; that return lets the pending update download go on.
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(tv.activity)
            InstrumentationRegistry.getInstrumentation().callActivityOnStart(tv.activity)
            val installer = app.packageManager.packageInstaller
            assertTrue(tv.waitFor { installer.allSessions.isNotEmpty() })
            assertEquals(File("stubs/releasefeed/channelbox-2.0.0.apk").readText(), File(app.filesDir, "update.apk").readText())

            // The installer asks for the user: its confirmation screen is shown.
            val session = installer.openSession(installer.allSessions.single().sessionId)
            // Robolectric's shadow session keeps the status receiver in a private field, and
            // reading it lets the test send the installer's reply by hand.
            val result = ReflectionHelpers.getField<IntentSender>(Shadow.extract<ShadowPackageInstaller.ShadowSession>(session), "statusReceiver")
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            // STATUS_PENDING_USER_ACTION together with EXTRA_INTENT is how PackageInstaller asks
            // for confirmation, and the app is expected to start the intent it is given.
            result.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
            assertEquals(confirm.action, nextStarted()?.action)
        } finally {
            runBlocking { settings.setAutoUpdateCheck(true) }
            feed.shutdown()
        }
    }

}

class RefreshWorkerTest : StartupServicesBase() {
    @Test
    fun reloadAutomaticallyEnqueuesReplacesAndCancelsTheRefresh() {
        val tv = TvScreen.launch()
        val work = WorkManager.getInstance(app)
        fun refresh(): List<WorkInfo> = work.getWorkInfosForUniqueWork("refresh").get()
        fun enqueuedEvery(hours: Long) = tv.waitFor {
            // Passes only when exactly one ENQUEUED entry repeats at the given interval. For
            // example, 6 hours is 21,600,000 ms and 24 hours is 86,400,000 ms.
            refresh().singleOrNull { it.state == WorkInfo.State.ENQUEUED }?.periodicityInfo?.repeatIntervalMillis == TimeUnit.HOURS.toMillis(hours)
        }
        tv.vm.setRefreshHours(6)
        assertTrue(refresh().toString(), enqueuedEvery(6))
        // The 24-hour check succeeds only once the 6-hour entry is no longer the single enqueued
        // one, which shows the work was replaced.
        tv.vm.setRefreshHours(24)
        assertTrue(refresh().toString(), enqueuedEvery(24))
        tv.vm.setRefreshHours(0)
        // The list must also be non-empty, because all() on an empty list would pass with nothing
        // cancelled.
        assertTrue(refresh().toString(), tv.waitFor { refresh().isNotEmpty() && refresh().all { it.state == WorkInfo.State.CANCELLED } })
    }

}

class IdleCloseTest : StartupServicesBase() {
    @Test
    fun menusCloseToTheTvWhenIdleAndBackAsksBeforeExiting() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/list.m3u") {
                // One channel in the group "Idle news", whose group name is the text that shows
                // the menu is open.
                MockResponse().setBody("#EXTM3U\n#EXTINF:-1 group-title=\"Idle news\",Idle one\n${server.url("/one.ts")}\n")
            } else MockResponse().setResponseCode(404)
        }
        server.start()
        try {
            runBlocking {
                settings.current().playlists.forEach { settings.removePlaylist(it.id) }
                settings.savePlaylist(Playlist(id = "startup-idle", m3uUrl = server.url("/list.m3u").toString()))
                settings.setBackAction(BackAction.ASK_EXIT)
                // A 2-second idle close, matching the comment below; it is restored to 60 in
                // finally.
                settings.setIdleClose(2)
            }
            val tv = TvScreen.launch()
            assertTrue(tv.waitFor { tv.vm.current.value != null })
            // BACK during playback opens the menu that lists the group.
            tv.press("BACK")
            assertTrue(tv.texts().toString(), tv.waitFor(3) { "Idle news" in tv.texts() })
            // The idle timer runs in real time (Compose effects); two seconds without a key closes the menu.
            assertTrue(tv.texts().toString(), tv.waitFor(10) { "Idle news" !in tv.texts() })

            // Under ASK_EXIT these two presses lead to the exit question.
            tv.press("BACK")
            tv.press("BACK")
            assertTrue(tv.texts().toString(), "Exit Channelbox?" in tv.texts())
            // The predicate is never true, so this simply waits the full second.
            tv.waitFor(1) { false } // the dialog takes focus after a moment
            tv.press("BACK")
            // BACK on the focused dialog finishes the activity.
            assertTrue(tv.activity.isFinishing)
        } finally {
            runBlocking { settings.removePlaylist("startup-idle"); settings.setIdleClose(60) }
            server.shutdown()
        }
    }
}
