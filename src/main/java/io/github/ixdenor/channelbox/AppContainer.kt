package io.github.ixdenor.channelbox

import android.content.Context
import io.github.ixdenor.channelbox.data.AppDatabase
import io.github.ixdenor.channelbox.data.NetworkSettings
import io.github.ixdenor.channelbox.data.Recorder
import io.github.ixdenor.channelbox.data.RecordingStorage
import io.github.ixdenor.channelbox.data.SettingsStore
import io.github.ixdenor.channelbox.data.TvRepository
import io.github.ixdenor.channelbox.data.Updater
import io.github.ixdenor.channelbox.data.createHttpClient
import okhttp3.OkHttpClient

/**
 * Manual dependency container. Built once in [App.onCreate] — the OkHttpClient depends on the saved
 * network settings, so it is created from them at startup.
 */
class AppContainer(
    context: Context,
    val settings: SettingsStore,
    val startupNetwork: NetworkSettings,
) {
    /**
     * Properties initialise in declaration order, so http must come before the repository, storage
     * and recorder that take it, and storage before recorder.
     */
    val database: AppDatabase = AppDatabase.create(context)
    /**
     * Built once from the startup settings; later network changes do not reach this client while
     * the container lives.
     */
    val http: OkHttpClient = createHttpClient(startupNetwork)
    val repository: TvRepository = TvRepository(database, settings, http)
    val storage: RecordingStorage = RecordingStorage(context, http, settings)
    val recorder: Recorder = Recorder(context, database, http, storage)
    val updater: Updater = Updater(context, http)
}
