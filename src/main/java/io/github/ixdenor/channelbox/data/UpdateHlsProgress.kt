package io.github.ixdenor.channelbox.data

import kotlin.jvm.internal.Ref

/**
 * Persists HLS capture progress at most every ten seconds, and whenever no
 * file path has been stored yet.
 */
internal suspend fun updateHlsProgress(
    dao: RecordingDao,
    rec: Ref.ObjectRef<RecordingEntity>,
    lastUpdate: Ref.LongRef,
    sizeBytes: Long,
    filePath: String,
) {
    val now = System.currentTimeMillis()
    // A still-null filePath forces a write, so the row gains its path without waiting ten seconds.
    if (rec.element.filePath == null || now - lastUpdate.element > 10_000L) {
        lastUpdate.element = now
        rec.element = rec.element.copy(filePath = filePath, sizeBytes = sizeBytes)
        dao.update(rec.element)
    }
}
