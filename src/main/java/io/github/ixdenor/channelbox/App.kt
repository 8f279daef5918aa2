package io.github.ixdenor.channelbox

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import io.github.ixdenor.channelbox.data.SettingsStore
import io.github.ixdenor.channelbox.data.UserAgent
import io.github.ixdenor.channelbox.system.RefreshWorker
import io.github.ixdenor.channelbox.system.SetTopBox
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher

/**
 * Wires the dependency container, fires the start-up work (refresh scheduling, recording tidy-up),
 * and registers a screen-on receiver that brings the app to the front when enabled in the settings.
 */
class App : Application(), ImageLoaderFactory, Configuration.Provider {

    /**
     * Set once in onCreate and read through Context.container; reading it before onCreate has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        val settings = SettingsStore(this)
        // Read the saved network settings before anything else so the HTTP client (and its User-Agent) are up.
        val net = runBlocking { settings.current().network }
        UserAgent.apply(net.userAgent)
        container = AppContainer(this, settings, net)

        // SupervisorJob keeps one failed launch from cancelling the scope, so later screen-on
        // launches still run.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope.launch {
            val cfg = container.settings.current()
            RefreshWorker.schedule(this@App, cfg.refreshHours)
            container.recorder.tidyUp()
        }

        val wake = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                scope.launch {
                    // The setting is read again on every screen-on, so toggling startOnWake takes
                    // effect without registering the receiver again.
                    if (container.settings.current().startOnWake) {
                        SetTopBox.bringToFront(this@App, listOf(1500L, 2500L, 4000L))
                    }
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        // From API 33 a flag is passed; RECEIVER_NOT_EXPORTED stops other apps from sending to
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wake, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(wake, filter)
        }
    }

    /** WorkManager (RefreshWorker, RecordingWorker) starts on first use with the default setup. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Uses container.http, so this must only run after onCreate has assigned container.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient {
            // Reuse the container's OkHttpClient, but with a wider dispatcher so image downloads
            // don't queue behind OkHttp's default per-host request limit.
            container.http.newBuilder()
                .dispatcher(Dispatcher().apply { maxRequests = 64; maxRequestsPerHost = 16 })
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }
        // Ignore the servers' cache headers so fetched images land on disk and stay warm across restarts.
        .respectCacheHeaders(false)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.20).build() }
        .diskCache {
            // 200L * 1024 * 1024 = 209,715,200 bytes (200 MiB); the L keeps the product a Long.
            DiskCache.Builder()
                .directory(cacheDir.resolve("images"))
                .maxSizeBytes(200L * 1024 * 1024)
                .build()
        }
        .build()
}

val Context.container: AppContainer
    get() = (applicationContext as App).container
