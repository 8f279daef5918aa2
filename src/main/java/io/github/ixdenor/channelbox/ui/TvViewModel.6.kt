package io.github.ixdenor.channelbox.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixdenor.channelbox.AppContainer
import io.github.ixdenor.channelbox.ChannelboxApp
import io.github.ixdenor.channelbox.data.AppSettings
import io.github.ixdenor.channelbox.data.Catchup
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.ProgramEntity
import io.github.ixdenor.channelbox.data.RecStatus
import io.github.ixdenor.channelbox.data.Recorder
import io.github.ixdenor.channelbox.data.RecordingEntity
import io.github.ixdenor.channelbox.data.StorageSettings
import io.github.ixdenor.channelbox.data.StreamSpec
import io.github.ixdenor.channelbox.data.StreamSpecs
import io.github.ixdenor.channelbox.player.TvPlayer
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okhttp3.Credentials

class TvViewModel(app: Application) : AndroidViewModel(app) {

    private val container: AppContainer = (app as ChannelboxApp).container
    val player: TvPlayer = container.player
    val settings: StateFlow<AppSettings> =
        container.settings.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())
    /**
     * The cutoff passed to observeUpcoming is read once, when the view model is created, and is
     * not moved forward later.
     */
    private val upcoming: StateFlow<Map<String, List<ProgramEntity>>> =
        container.programs.observeUpcoming(System.currentTimeMillis())
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val _current = MutableStateFlow<ChannelEntity?>(null)

    val recorder: Recorder = container.recorder
    val recordings: StateFlow<List<RecordingEntity>> = container.library.observeAll()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // --- recording ---

    /** Records the channel currently being watched, starting now and running
     *  to the end of the programme on air.  Toggles (a second tap stops the
     *  in-progress capture). */
    fun toggleRecordCurrent() {
        // With no channel being watched, a tap does nothing.
        val channel = _current.value ?: return
        // Toggle off an in-progress capture of this channel.
        recordings.value.firstOrNull { it.channelId == channel.id && it.status == "recording" }
            ?.let { stopRecording(it); return }
        if (!canRecord(channel)) return
        val now = System.currentTimeMillis()
        val programs = channel.epgId?.let { upcoming.value[it] }
        val (currentProgram, _) = nowAndNext(programs, now)
        viewModelScope.launch {
            // When no programme is on air, nothing is scheduled and no toast is shown.
            val program = currentProgram ?: return@launch
            // Runs from now to two minutes past the programme's end. The programme start is stored
            // so toggleRecordProgram can match this capture later.
            recorder.schedule(channel, program.title, now, program.stop + 120_000L, program.start)
            showToast("● Recording: ${program.title}")
        }
    }

    /** Toggle a specific programme: record it whether it airs now or later,
     *  padded by a minute before the start and two minutes after the end, with
     *  the programme start carried along.  A second tap cancels the scheduled
     *  (or in-progress) capture. */
    fun toggleRecordProgram(channel: ChannelEntity, program: ProgramEntity) {
        // A capture matches when the channel and programme start agree and its status is active,
        // so a second tap on the same programme stops it.
        recordings.value
            .firstOrNull { it.channelId == channel.id && it.programStart == program.start &&
                RecStatus.ACTIVE.contains(it.status) }
            ?.let { stopRecording(it); return }
        if (!canRecord(channel)) return
        val now = System.currentTimeMillis()
        // A programme that has already ended cannot be scheduled.
        if (program.stop <= now) {
            showToast("That programme has already finished"); return
        }
        viewModelScope.launch {
            recorder.schedule(
                channel, program.title,
                maxOf(now, program.start - 60_000L),
                program.stop + 120_000L,
                program.start)
            showToast(
                if (program.start > now) "Recording scheduled: ${program.title}"
                else "● Recording: ${program.title}")
        }
    }

    fun stopRecording(recording: RecordingEntity) {
        viewModelScope.launch {
            recorder.stop(recording)
            // The toast uses the status at the time of the tap, not the status after stopping.
            showToast(if (recording.status == "scheduled") "Recording cancelled"
                      else "Recording stopped")
        }
    }

    fun deleteRecording(recording: RecordingEntity) {
        viewModelScope.launch {
            recorder.delete(recording)
            showToast("Recording deleted")
        }
    }

    /** Plays a recording from disk, or streams it back from the WebDAV share. */
    fun playRecording(recording: RecordingEntity) {
        // Runs before the file check, so it also happens when the recording has no file.
        endShift()
        val file = recording.filePath ?: return
        val s = settings.value
        val dav = s?.storage ?: StorageSettings()
        // Order matters: the HLS and DASH manifests are also absolute paths, so they must be
        // matched before the plain "/" branch.
        when {
            // HLS-format capture.
            file.endsWith("index.m3u8") -> {
                val spec = StreamSpecs.from(recording)
                player.playOnDemand(StreamSpec(
                    Uri.fromFile(File(file)).toString(), spec.headers, spec.drm,
                    "application/x-mpegURL"))
            }
            // DASH-format capture.
            file.endsWith("manifest.mpd") -> {
                val spec = StreamSpecs.from(recording)
                player.playOnDemand(StreamSpec(
                    Uri.fromFile(File(file)).toString(), spec.headers, spec.drm,
                    "application/dash+xml"))
            }
            // Absolute path: local file, played with its DRM spec when it has one.
            file.startsWith("/") -> {
                val drm = StreamSpecs.from(recording).drm
                if (drm != null)
                    player.playOnDemand(StreamSpec(Uri.fromFile(File(file)).toString(), emptyMap(), drm, null))
                else player.playFile(file)
            }
            // Covers both http and https. The Basic credentials come from the storage settings, or
            // from the defaults when none are set.
            file.startsWith("http") -> player.playOnDemand(
                StreamSpec(
                    file,
                    mapOf("Authorization" to Credentials.basic(
                        dav.davUser, dav.davPass)),
                    null, null))
            else -> player.playOnDemand(StreamSpec(file, emptyMap(), null, null))
        }
    }

    // --- catch-up ---

    /** True when [program] is in the past but still inside [channel]'s archive window. */
    fun canCatchUp(channel: ChannelEntity, program: ProgramEntity, now: Long =
            System.currentTimeMillis()): Boolean =
        Catchup.isAvailable(channel.catchupType, channel.catchupSource, channel.catchupDays)
        && program.start < now
        && program.start >= now - channel.catchupDays * 24 * 3600_000L

    /** Plays [program] from the provider's archive.  Returns false if no
     *  catch-up URL could be built. */
    fun playCatchUp(channel: ChannelEntity, program: ProgramEntity): Boolean {
        endShift()
        val live = StreamSpecs.from(channel)
        val url = Catchup.buildUrl(channel.streamUrl, channel.catchupType,
            channel.catchupSource, program.start, program.stop) ?: return false
        // Archive URLs use the same headers as the live stream.
        val spec = StreamSpecs.parse(url, live.headers, channel.drmType, channel.drmKey, null)
        player.playOnDemand(StreamSpec(spec.url, spec.headers, spec.drm, spec.mime))
        return true
    }

    fun setPreferSoftwareAudio(on: Boolean): Job = viewModelScope.launch {
        container.settings.setPreferSoftwareAudio(on)
        showToast("Takes effect the next time Channelbox starts")
    }

    fun setVideoScale(scale: Int): Job = viewModelScope.launch { container.settings.setVideoScale(scale) }
    fun setMaxQuality(height: Int): Job = viewModelScope.launch { container.settings.setMaxQuality(height) }
    fun setPipOnLeave(on: Boolean): Job = viewModelScope.launch { container.settings.setPipOnLeave(on) }

}
