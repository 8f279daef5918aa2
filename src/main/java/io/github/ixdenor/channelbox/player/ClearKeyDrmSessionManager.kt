package io.github.ixdenor.channelbox.player

import android.os.Looper
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.extractor.mp4.PsshAtomUtil
import io.github.ixdenor.channelbox.data.DrmSpec
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Every format passes through withClearKeyData before crypto-type or session lookup in the wrapped
 * DefaultDrmSessionManager.
 */
class ClearKeyDrmSessionManager(private val keys: Map<String, String>) : DrmSessionManager {
    /**
     * Multi-session allows separate sessions per key id. Clear samples can play before any key is
     * loaded.
     */
    private val delegate = DefaultDrmSessionManager.Builder()
        .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
        .setMultiSession(true)
        .setPlayClearSamplesWithoutKeys(true)
        .build(ClearKeyCallback(keys))

    override fun prepare() {
        delegate.prepare()
    }

    override fun release() {
        delegate.release()
    }

    override fun setPlayer(playbackLooper: Looper, playerId: PlayerId) {
        delegate.setPlayer(playbackLooper, playerId)
    }

    override fun getCryptoType(format: Format): Int = delegate.getCryptoType(withClearKeyData(format))

    override fun acquireSession(
        eventDispatcher: DrmSessionEventListener.EventDispatcher?,
        format: Format,
    ): DrmSession? = delegate.acquireSession(eventDispatcher, withClearKeyData(format))

    override fun preacquireSession(
        eventDispatcher: DrmSessionEventListener.EventDispatcher?,
        format: Format,
    ): DrmSessionManager.DrmSessionReference =
        delegate.preacquireSession(eventDispatcher, withClearKeyData(format))

    /**
     * When the format carries no ClearKey or common PSSH data, adds a common PSSH box listing the
     * playlist key IDs, or, failing those, the key IDs found in Widevine PSSH data.
     */
    private fun withClearKeyData(format: Format): Format {
        // Formats without DrmInitData are returned unchanged.
        val drmInitData = format.drmInitData ?: return format
        val schemeData = (0 until drmInitData.schemeDataCount).map(drmInitData::get)
        // Existing ClearKey or common PSSH entries carrying data are used as they are.
        if (schemeData.any { it.data != null && (it.uuid == C.CLEARKEY_UUID || it.uuid == C.COMMON_PSSH_UUID) }) {
            return format
        }

        val playlistKeyIds = playlistKeyIds()
        // Widevine data is scanned only when the playlist gives no usable key id.
        val widevineKeyIds = if (playlistKeyIds.isEmpty()) {
            schemeData.flatMap(::widevineKeyIds).distinct()
        } else {
            emptyList()
        }
        // With no key id from either source, the format is returned unchanged.
        val commonKeyIds = playlistKeyIds.ifEmpty { widevineKeyIds }.ifEmpty { return format }
        val pssh = PsshAtomUtil.buildPsshAtom(
            C.COMMON_PSSH_UUID,
            commonKeyIds.toTypedArray(),
            null,
        )
        val clearKeySchemeData = DrmInitData.SchemeData(C.COMMON_PSSH_UUID, "video/mp4", pssh)
        // The original scheme entries and scheme type are kept, and the common PSSH entry is
        // appended after them.
        return format.buildUpon()
            .setDrmInitData(
                DrmInitData(
                    drmInitData.schemeType,
                    *(schemeData + clearKeySchemeData).toTypedArray(),
                ),
            )
            .build()
    }

    /**
     * The "*" entry is excluded. Other keys must decode from URL-safe, unpadded base64 to exactly
     * 16 bytes, otherwise they are skipped.
     */
    private fun playlistKeyIds(): List<UUID> = keys.keys
        .filterNot { it == DrmSpec.ANY_KID }
        .mapNotNull { encoded ->
            runCatching {
                // Malformed base64 throws, and runCatching turns that into a skipped key.
                val bytes = Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                if (bytes.size != 16) return@mapNotNull null
                val buffer = ByteBuffer.wrap(bytes)
                // ByteBuffer is big-endian, so the first 8 bytes form the most significant half.
                UUID(buffer.long, buffer.long)
            }.getOrNull()
        }

    /**
     * Extracts the 16-byte key IDs (protobuf field 2 entries) from a Widevine PSSH payload.
     */
    private fun widevineKeyIds(schemeData: DrmInitData.SchemeData): List<UUID> {
        if (schemeData.uuid != C.WIDEVINE_UUID) return emptyList()
        val psshData = schemeData.data ?: return emptyList()
        val widevinePayload = PsshAtomUtil.parseSchemeSpecificData(psshData, C.WIDEVINE_UUID)
            ?: psshData
        val result = mutableListOf<UUID>()
        var i = 0
        // 0x12 is the tag for field 2 with wire type 2, and 0x10 is length 16. A match needs 18
        // bytes: tag, length and the id.
        while (i + 18 <= widevinePayload.size) {
            if (widevinePayload[i] == 0x12.toByte() && widevinePayload[i + 1] == 0x10.toByte()) {
                val buffer = ByteBuffer.wrap(widevinePayload, i + 2, 16)
                result += UUID(buffer.long, buffer.long)
                i += 18
            } else {
                // The scan moves one byte at a time without parsing fields, so any 0x12 0x10 pair
                // is read as a key id.
                i++
            }
        }
        return result
    }
}
