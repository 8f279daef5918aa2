package io.github.ixdenor.channelbox.data

/** Fetches one HLS resource through the recorder using the stream's settings. */
internal suspend fun fetchHlsSegment(
    recorder: Recorder,
    spec: StreamSpec,
    uri: String,
): ByteArray = recorder.fetchBytes(spec, uri)
