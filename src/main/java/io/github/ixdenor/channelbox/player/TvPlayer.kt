package io.github.ixdenor.channelbox.player

import android.content.Context
import android.media.MediaDrm
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import io.github.ixdenor.channelbox.data.StorageSettings
import io.github.ixdenor.channelbox.data.StreamSpec
import io.github.ixdenor.channelbox.data.UserAgent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * Negative, so it cannot clash with a real index, which starts at 0.
 */
const val ADAPTIVE = -1

@OptIn(UnstableApi::class)
class TvPlayer(
    private val context: Context,
    private val http: OkHttpClient,
    preferSoftwareAudio: Boolean = false,
    private val handleAudioFocus: Boolean = true,
) {
    companion object {
        const val DEFAULT_USER_AGENT = "Channelbox/1.0 (Linux; Android) ExoPlayer"
    }

    private val handler = Handler(Looper.getMainLooper())
    private val _status = MutableStateFlow<PlayerStatus>(PlayerStatus.Idle)
    val status: StateFlow<PlayerStatus> = _status.asStateFlow()

    // Bumped whenever the set of available tracks changes so the player UI
    // can refresh its menus.
    private val _tracksVersion = MutableStateFlow(0)
    val tracksVersion: StateFlow<Int> = _tracksVersion.asStateFlow()

    private var spec: StreamSpec? = null
    /**
     * Container MIME types still to try for the current stream, indexed by attempt. A null entry
     * means the type is inferred from the URL.
     */
    private var candidates: List<String?> = listOf(null)
    private var attempt = 0
    private var confirmed = false
    private var retries = 0
    private var onDemand = false
    /** Set after a DRM failure; the next source builds Widevine sessions at L3. */
    private var widevineL3 = false

    /** Throughput estimate, seeded at 20 Mbit/s. */
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context)
        .setInitialBitrateEstimate(20_000_000L)
        .build()

    /** Provides the live storage credentials to the SMB data source. */
    var storageSettings: () -> StorageSettings = { StorageSettings() }

    /** Whether captions should come on by default. */
    var captionsByDefault: () -> Boolean = { false }

    /** The user's caption choice; overrides [captionsByDefault] once made. */
    private var captionsWanted: Boolean? = null

    private val renderers = DefaultRenderersFactory(context)
        .setExtensionRendererMode(
            // Extension (software) renderers preferred only when asked for;
            // a failing decoder falls back to the next one.
            if (preferSoftwareAudio) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )
        .setEnableDecoderFallback(true)

    val exo: ExoPlayer = ExoPlayer.Builder(context, renderers)
        // Adaptive track selection follows the measured throughput.
        .setBandwidthMeter(bandwidthMeter)
        .build().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                handleAudioFocus
            )
            // Keeps the CPU and Wi-Fi awake during playback.
            setWakeMode(C.WAKE_MODE_NETWORK)
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> _status.value = PlayerStatus.Buffering
                        Player.STATE_READY -> {
                            // Reaching READY confirms the current candidate and resets the retry
                            // backoff.
                            retries = 0; confirmed = true
                            _status.value = PlayerStatus.Playing
                        }
                        Player.STATE_ENDED -> {
                            // A live stream that ends has dropped - reconnect.
                            if (isLive) scheduleRetry("Reconnecting…")
                            else _status.value = PlayerStatus.Idle
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) = handleError(error)

                override fun onTracksChanged(tracks: Tracks) {
                    // Only the change matters; the number itself carries no meaning.
                    _tracksVersion.value = _tracksVersion.value + 1
                }
            })
        }

    val isLive: Boolean get() = !onDemand

    fun play(stream: StreamSpec) = open(stream, onDemand = false)

    /** Open a titled on-demand stream (movie, episode, catch-up archive).
     *  [startAt] resumes partway in. */
    fun playOnDemand(stream: StreamSpec, startAt: Long = 0L) {
        open(stream, onDemand = true)
        if (startAt > 0) exo.seekTo(startAt)
    }

    /**
     * Play a timeshift recording that may still be written. [growing] tells
     * GrowingFileDataSource whether more data is coming. From the caller's
     * side this is an on-demand stream.
     */
    fun playTimeshift(file: File, growing: () -> Boolean) {
        // Cancels retries pending for the previous stream. With spec cleared below, failed(),
        // scheduleRetry() and the live branch of resume() do nothing for this file.
        handler.removeCallbacksAndMessages(null)
        applyCaptionDefault()
        onDemand = true
        spec = null // not retryable as a URL
        val factory = ProgressiveMediaSource.Factory(
            { GrowingFileDataSource(file, growing) }, DefaultExtractorsFactory())
        exo.setMediaSource(factory.createMediaSource(MediaItem.fromUri(Uri.fromFile(file))))
        exo.prepare()
        exo.playWhenReady = true
        _status.value = PlayerStatus.Buffering
    }

    /** Play a local HLS timeshift playlist on demand, from its start. */
    fun playTimeshiftPlaylist(index: File) {
        open(StreamSpec(Uri.fromFile(index).toString(), emptyMap(), null, MimeTypes.APPLICATION_M3U8), onDemand = true)
        exo.seekTo(0)
    }

    fun playFile(path: String) {
        open(StreamSpec(Uri.fromFile(File(path)).toString(), emptyMap(), null, null), onDemand = true)
    }

    private fun open(stream: StreamSpec, onDemand: Boolean) {
        // Keeps a retry posted for the previous stream from restarting it over this one.
        handler.removeCallbacksAndMessages(null)
        applyCaptionDefault()
        this.onDemand = onDemand
        spec = stream
        val isHttp = stream.url.startsWith("http://", true) ||
            stream.url.startsWith("https://", true)
        // An explicit MIME type is tried alone. DRM streams try DASH first. Other HTTP streams let
        // the URL decide, then try HLS, then DASH. A null entry leaves the type to be inferred.
        candidates = if (stream.mime != null) listOf(stream.mime) else when {
            !isHttp -> listOf(null)                                // not HTTP: no container probing
            stream.drm != null -> listOf(
                MimeTypes.APPLICATION_MPD, null, MimeTypes.APPLICATION_M3U8)
            else -> listOf(null, MimeTypes.APPLICATION_M3U8, MimeTypes.APPLICATION_MPD)
        }
        attempt = 0
        confirmed = false
        retries = 0
        // Every new stream starts at the default Widevine security level.
        widevineL3 = false
        start()
    }

    /** On-demand re-prepares in place; live restarts the current stream, if any. */
    fun resume() {
        // On-demand keeps its position; live rebuilds the source at the current candidate.
        if (onDemand) exo.prepare() else if (spec != null) start()
    }

    /** Halt playback but keep the stream so [resume] can restart it. */
    fun stop() {
        handler.removeCallbacksAndMessages(null)
        exo.stop()
        _status.value = PlayerStatus.Idle
    }

    /** Park the player while its output is unavailable: pause, then stop. */
    fun hold() {
        handler.removeCallbacksAndMessages(null)
        exo.pause()
        // Pausing first leaves playWhenReady false, so resume() on an on-demand stream prepares
        // without playing. Unlike stop(), the status is left unchanged.
        exo.stop()
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        exo.release()
    }

    private fun start() {
        val s = spec ?: return
        val mime = candidates.getOrNull(attempt)
        try {
            exo.setMediaSource(buildSource(s, mime))
            exo.prepare()
            exo.playWhenReady = true
            _status.value = PlayerStatus.Buffering
        } catch (t: Exception) {
            failed(t.message ?: t.javaClass.simpleName)
        }
    }

    private fun buildSource(s: StreamSpec, mime: String?): MediaSource {
        // A User-Agent in the stream headers wins over the global one. It is removed from the
        // request properties (case-insensitively) so it is not sent twice.
        val userAgent = s.header("User-Agent") ?: UserAgent.current
        val httpFactory = OkHttpDataSource.Factory(http)
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(s.headers.filterKeys { !it.equals("User-Agent", true) })
        val dataSourceFactory: DataSource.Factory = if (s.url.startsWith("smb://")) {
            SmbDataSource.Factory(storageSettings)
        } else {
            DefaultDataSource.Factory(context, httpFactory)
        }
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(dataSourceFactory)

        val itemBuilder = MediaItem.Builder().setUri(s.url)
        mime?.let { itemBuilder.setMimeType(it) }

        s.drm?.let { drm ->
            if (drm.clearKeys.isNotEmpty()) {
                // Keys given up front - no license server at all.
                val clearKeyManager = ClearKeyDrmSessionManager(drm.clearKeys)
                mediaSourceFactory.setDrmSessionManagerProvider { _: MediaItem -> clearKeyManager }
            } else {
                // "playready" becomes Widevine where the platform lacks PlayReady; any unknown
                // type is Widevine.
                val scheme = when (drm.type) {
                    "clearkey" -> C.CLEARKEY_UUID
                    // PlayReady where the platform has it, Widevine otherwise.
                    "playready" ->
                        if (supported(C.PLAYREADY_UUID)) C.PLAYREADY_UUID else C.WIDEVINE_UUID
                    else -> C.WIDEVINE_UUID
                }
                // License requests go through the same factory, so they carry the stream's user
                // agent and headers as well as the license headers.
                val callback = HttpMediaDrmCallback(drm.licenseUrl, httpFactory).apply {
                    drm.licenseHeaders.forEach { (k, v) -> setKeyRequestProperty(k, v) }
                }
                // L3 is only requested from Widevine; PlayReady and ClearKey keep their default
                // level.
                val forceL3 = widevineL3 && scheme == C.WIDEVINE_UUID
                // Only ClearKey sessions are built as multi-session.
                val sessionManager = DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(scheme, drmProvider(forceL3))
                    .setMultiSession(scheme == C.CLEARKEY_UUID)
                    // Play clear samples while the keys are still being fetched.
                    .setPlayClearSamplesWithoutKeys(true)
                    .build(callback)
                mediaSourceFactory.setDrmSessionManagerProvider { _: MediaItem -> sessionManager }
            }
        }
        val item = itemBuilder.build()
        return mediaSourceFactory.createMediaSource(item)
    }

    /** Framework MediaDrm for [scheme], optionally asked for security level L3.
     *  An unsupported scheme yields a dummy that fails at session setup. */
    private fun drmProvider(forceL3: Boolean) = ExoMediaDrm.Provider { scheme ->
        try {
            // A device that rejects the property keeps its default level rather than failing.
            FrameworkMediaDrm.newInstance(scheme).also { drm ->
                if (forceL3) runCatching { drm.setPropertyString("securityLevel", "L3") }
            }
        } catch (e: UnsupportedDrmException) {
            DummyExoMediaDrm() // rejected at session setup instead of crashing the app
        }
    }

    /**
     * A throwing platform query counts as unsupported.
     */
    private fun supported(scheme: UUID): Boolean =
        runCatching { MediaDrm.isCryptoSchemeSupported(scheme) }
            .getOrDefault(false)

    private fun handleError(error: PlaybackException) {
        val s = spec
        val drm = s?.drm
        // A DRM error (6xxx) on a Widevine session: rebuild once with L3
        // sessions. A failure that survives the rebuild is a real fault.
        if (
            error.errorCode in 6000..6999 &&
            !widevineL3 &&
            drm != null &&
            drm.clearKeys.isEmpty() &&
            (
                drm.type == "widevine" ||
                    (
                        drm.type == "playready" &&
                            !supported(C.PLAYREADY_UUID)
                        )
                )
        ) {
            // Happens at most once per stream. open() clears the flag, and while it is set a later
            // DRM error falls through to the normal handling. The candidate index is left alone,
            // so the same container is rebuilt.
            widevineL3 = true
            handler.post { start() } // rebuilds the sources onto drmProvider(true)
            return
        }
        if (!isLive) {
            // On-demand: surface the error, and still try the next container
            // format while nothing has played yet.
            _status.value = PlayerStatus.Error("Can't play this (${describe(error)})")
            // The error status is shown even while the next candidate is tried. start() replaces
            // it with Buffering.
            if (!confirmed && attempt < candidates.lastIndex) { attempt++; handler.post { start() } }
            return
        }
        // Behind the live window: jump back to the live edge.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // The error has stopped the player, so it must be prepared again after jumping to the
            // live edge.
            exo.seekToDefaultPosition()
            exo.prepare()
            return
        }
        failed(describe(error))
    }

    /**
     * Name what the provider actually said: the HTTP status with a hint where
     * one helps, else the player's error code name.
     */
    private fun describe(error: PlaybackException): String {
        // The HTTP exception may sit several levels down the cause chain.
        var t: Throwable? = error
        // Follows the cause chain to the first InvalidResponseCodeException, if any.
        while (t != null && t !is HttpDataSource.InvalidResponseCodeException) t = t.cause
        val http = t as? HttpDataSource.InvalidResponseCodeException
        if (http != null) {
            val status = http.responseCode
            val hint = when (status) {
                401, 403 -> "the provider refused it – the account may have expired, " +
                    "be in use on too many devices, or block this app's user agent " +
                    "(Settings → Network → User agent)"
                404, 410 -> "the link no longer works – reload the playlist"
                429, 456, 458, 509 -> "too many connections on this account – stop it on other devices"
                in 500..599 -> "the provider's server has a problem"
                else -> null
            }
            // For example, "HTTP 404: the link no longer works – reload the playlist", or just
            // "HTTP 418" when no hint applies.
            return if (hint != null) "HTTP $status: $hint" else "HTTP $status"
        }
        // No HTTP status was found, so the player's constant name is shown, e.g.
        // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED.
        return error.errorCodeName
    }

    /** A source didn't play: before anything has played, try the next
     *  candidate container; otherwise report (on-demand) or retry (live). */
    private fun failed(reason: String) {
        if (spec == null) return
        // A source is treated as wrong only until it first reaches READY. After that, failures are
        // reported or retried instead of moving on to the next container.
        if (!confirmed && attempt < candidates.lastIndex) { attempt++; handler.post { start() } }
        else if (!isLive) {
            _status.value = PlayerStatus.Error("Can't play this ($reason)")
        } else scheduleRetry("Channel unavailable – retrying… ($reason)")
    }

    private fun scheduleRetry(message: String) {
        val s = spec ?: return
        // retries counts consecutive failures since the last READY. The wait grows 3 s per retry
        // and is capped at 30 s, so the first retry waits 3 s, the third 9 s, and the tenth and
        // later 30 s.
        retries++
        _status.value = PlayerStatus.Error(message)
        // Linear backoff capped at 30 s.
        val delayMs = (retries * 3_000L).coerceAtMost(30_000L)
        // Drops any start() already posted by failed() or handleError(), so only one restart is
        // ever pending.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            // Skipped if another stream was opened or playback became on-demand during the wait.
            // Before the first READY, probing starts again from the first candidate; after it, the
            // format that worked is kept.
            if (spec == s && isLive) {
                if (!confirmed) attempt = 0
                start()
            }
        }, delayMs)
    }

    // ---- Tracks ----

    fun audioTracks(): List<TrackOption> = tracks(C.TRACK_TYPE_AUDIO)
    fun subtitleTracks(): List<TrackOption> {
        val subs = tracks(C.TRACK_TYPE_TEXT)
        // With text disabled, "Off" is selected and no listed track shows as selected.
        val disabled = exo.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        // With text disabled, no track counts as selected.
        val on = !disabled && subs.any { it.selected }
        val listed = if (disabled) subs.map { it.copy(selected = false) } else subs
        return listOf(TrackOption("Off", null, 0, selected = !on)) + listed
    }

    private fun tracks(type: Int): List<TrackOption> {
        val out = mutableListOf<TrackOption>()
        for (group in exo.currentTracks.groups) {
            if (group.type != type) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                // Numbers are 1-based over the supported tracks of this type across all groups.
                out.add(TrackOption(describe(group.getTrackFormat(i), out.size + 1),
                    group, i, group.isTrackSelected(i)))
            }
        }
        return out
    }

    fun videoTracks(): List<TrackOption> {
        val tracks = tracks(C.TRACK_TYPE_VIDEO)
        // "Auto" is selected exactly when no video override is set.
        val anyOverride = exo.trackSelectionParameters.overrides.keys.any { it.type == C.TRACK_TYPE_VIDEO }
        val current = exo.videoFormat
        val now = if (current != null && current.height > 0) " (now ${current.height}p)" else ""
        // Highest resolution first; tracks without a height sort last.
        return listOf(TrackOption("Auto$now", null, 0, !anyOverride)) +
            tracks.sortedByDescending { it.group?.getTrackFormat(it.index)?.height ?: 0 }
                .map { it.copy(selected = anyOverride && it.selected) }
    }

    /** Cap video at [height] lines; zero or less lifts the cap. Any value but
     *  -1 also forces the highest supported bitrate. */
    fun setMaxQuality(height: Int) {
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().apply {
            // Width is left unconstrained. Passing 720 keeps variants up to 720 lines and forces
            // the highest bitrate among them. 0 lifts the cap but still forces the highest
            // bitrate. Only -1 restores adaptive selection.
            if (height <= 0) clearVideoSizeConstraints() else setMaxVideoSize(Int.MAX_VALUE, height)
            setForceHighestSupportedBitrate(height != ADAPTIVE)
        }.build()
    }

    // ---- Closed captions ----

    /** Distinct caption labels (language part) the stream offers, in track order. */
    fun captionLanguages(): List<String> =
        tracks(C.TRACK_TYPE_TEXT).map { it.label.substringBefore(" · ") }.distinct()

    val captionsOn: Boolean
        get() = !exo.trackSelectionParameters.disabledTrackTypes
            .contains(C.TRACK_TYPE_TEXT) && tracks(C.TRACK_TYPE_TEXT).any { it.selected }

    /** Applies the wanted caption state (the user's choice, else the default)
     *  to a new stream, preferring the device language. */
    private fun applyCaptionDefault() {
        // captionsWanted stays null until the user picks through select().
        val wanted = captionsWanted ?: captionsByDefault()
        val builder = exo.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !wanted)
        if (wanted) {
            // Accepting undetermined languages lets untagged caption tracks be chosen too.
            builder.setPreferredTextLanguage(Locale.getDefault().language)
                .setSelectUndeterminedTextLanguage(true)
        }
        exo.trackSelectionParameters = builder.build()
    }

    /** Turns captions on - the device language if this stream has it,
     *  otherwise the first track - or off. Returns the new on/off state. */
    fun toggleCaptions(): Boolean {
        val subs = tracks(C.TRACK_TYPE_TEXT)
        // With no caption tracks this falls through to "Off" and returns false.
        if (!captionsOn && subs.isNotEmpty()) {
            val language = Locale.getDefault().language
            val match = subs.firstOrNull {
                // Prefix match, so the device language "en" matches "en" and "en-US". Without a
                // match the first track is used.
                it.group?.getTrackFormat(it.index)?.language?.startsWith(language) == true
            }
            select(C.TRACK_TYPE_TEXT, match ?: subs.first())
            return true
        }
        select(C.TRACK_TYPE_TEXT, TrackOption("Off", null, 0, false))
        return false
    }

    /**
     * The stream's actual encoding parameters, for the technical overlay:
     * the variant actually playing, falling back to the measured throughput
     * when it advertises no bitrate.
     */
    fun streamInfo(): StreamInfo {
        val video = exo.videoFormat
        val audio = exo.audioFormat
        val v = video?.let {
            listOfNotNull(
                if (it.height > 0) "${it.height}p" else null,
                it.frameRate.takeIf { fps -> fps > 0f }?.let { fps -> "${Math.round(fps)} fps" },
                codecName(it.sampleMimeType ?: it.codecs),
            ).joinToString(" · ").ifEmpty { null }
        }
        // describe() carries the full language/codec/channels story; drop its
        // "Track 1 · " fallback prefix.
        val a = audio?.let { describe(it, 1).substringAfter("Track 1 · ", describe(it, 1)) }
        // Falls back to the bandwidth estimate, which may still be the 20 Mbit/s seed before any
        // measurement. For example, 4_500_000 shows as "4.5 Mbps".
        val bitrate = video?.bitrate?.takeIf { it > 0 }
            ?: bandwidthMeter.bitrateEstimate.toInt().takeIf { it > 0 }
        return StreamInfo(
            v,
            a,
            bitrate?.let { String.format(Locale.US, "%.1f Mbps", it / 1e6) },
        )
    }

    /** Friendly codec name for the overlay - by sample MIME, falling back to the
     *  manifest's codecs tag. */
    private fun codecName(mime: String?): String? = when {
        mime == null -> null
        // The substring checks also match codecs tags such as "avc1.640028" or "hvc1".
        mime.contains("avc") || mime == MimeTypes.VIDEO_H264 -> "H.264"
        mime.contains("hev") || mime.contains("hvc") || mime == MimeTypes.VIDEO_H265 -> "H.265"
        mime.contains("av01") || mime == MimeTypes.VIDEO_AV1 -> "AV1"
        mime == MimeTypes.VIDEO_MPEG2 -> "MPEG-2"
        mime.contains("vp9") || mime == MimeTypes.VIDEO_VP9 -> "VP9"
        else -> null
    }

    fun select(type: Int, option: TrackOption) {
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().apply {
            // A null group is the "Auto" row for video and "Off" otherwise;
            // caption picks are remembered in captionsWanted.
            val group = option.group
            // A null group is "Auto" for video (clears overrides) and "Off" for other types
            // (disables the type).
            if (group == null && type == C.TRACK_TYPE_VIDEO) {
                clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            } else if (group == null) {
                setTrackTypeDisabled(type, true)
                if (type == C.TRACK_TYPE_TEXT) captionsWanted = false
            } else {
                if (type == C.TRACK_TYPE_TEXT) captionsWanted = true
                setTrackTypeDisabled(type, false)
                // Replaces any earlier override of this type.
                setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.index))
            }
        }.build()
    }

    // ---- Track descriptions ----
    //
    // Describe the decoded format; the positional index is the fallback.

    private fun describe(f: Format, number: Int): String {
        fun hasHeight(format: Format) = format.height > 0
        // A format counts as video by its sample MIME type or, failing that, by having a height.
        return if (f.sampleMimeType?.startsWith("video/") == true || hasHeight(f)) {
            val res = if (f.height > 0) "${f.height}p" else "Video $number"
            val fps = f.frameRate.takeIf { it > 0f }?.let { "${Math.round(it)} fps" }
            // For example, 1080 lines at 25 fps and 5_000_000 bit/s gives "1080p · 25 fps · 5.0
            // Mbps".
            val rate = f.bitrate.takeIf { it > 0 }?.let { String.format(Locale.US, "%.1f Mbps", it / 1e6) }
            listOfNotNull(res, fps, rate).joinToString(" · ")
        } else {
            // "und" (undetermined) and blank codes are skipped. The name is in the device locale,
            // e.g. "de" becomes "German" in English.
            val language = f.language?.takeIf { it.isNotBlank() && it != "und" }
                ?.let { code -> Locale(code).displayLanguage.ifBlank { code } }
            // A non-blank label wins over the language name.
            val label = f.label?.takeIf { it.isNotBlank() }
                ?: language
                ?: "Track $number"
            val codec = when (f.sampleMimeType) {
                MimeTypes.AUDIO_AC3 -> "Dolby Digital"
                MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC -> "Dolby Digital+"
                MimeTypes.AUDIO_AAC -> "AAC"
                MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_MPEG_L2 -> "MP2/MP3"
                MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD -> "DTS"
                MimeTypes.APPLICATION_CEA608, MimeTypes.APPLICATION_CEA708 -> "Closed captions"
                else -> null
            }
            // An unknown channel count is left out.
            val channels = if (f.channelCount == Format.NO_VALUE) null else when (f.channelCount) {
                1 -> "mono"
                2 -> "stereo"
                6 -> "5.1"
                8 -> "7.1"
                else -> "${f.channelCount} ch"
            }
            // distinct() keeps a label equal to the codec name from appearing twice.
            listOfNotNull(label, codec, channels).distinct().joinToString(" · ")
        }
    }
}
