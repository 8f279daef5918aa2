package io.github.ixdenor.channelbox.player

/** Codec and bitrate description of a stream; any field may be null. */
data class StreamInfo(val video: String?, val audio: String?, val bitrate: String?)
