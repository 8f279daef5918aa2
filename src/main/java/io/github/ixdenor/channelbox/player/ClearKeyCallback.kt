package io.github.ixdenor.channelbox.player

import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import io.github.ixdenor.channelbox.data.StreamSpecs
import java.util.UUID

/**
 * Answers ClearKey key requests locally from the given keys. Provisioning requests always throw.
 */
class ClearKeyCallback(private val keys: Map<String, String>) : MediaDrmCallback {

    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray =
        throw UnsupportedOperationException("ClearKey needs no provisioning")

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        return StreamSpecs.clearKeyResponse(String(request.data, Charsets.UTF_8), keys)
            .toByteArray(Charsets.UTF_8)
    }
}
