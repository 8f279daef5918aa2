package io.github.ixdenor.channelbox.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Saved playback position for a VOD item, keyed by its [VodEntity] id. */
@Entity(tableName = "vod_progress")
data class VodProgressEntity(
    @PrimaryKey val id: String,
    val position: Long,
    val duration: Long,
    val updated: Long,
    val showId: String?,
)
