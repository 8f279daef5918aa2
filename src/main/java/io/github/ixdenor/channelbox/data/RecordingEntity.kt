package io.github.ixdenor.channelbox.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One scheduled/recorded programme capture, including what is needed to
 * request the source stream.
 */
@Entity(tableName = "recordings")
data class RecordingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val channelId: String,
    val channelName: String,
    val title: String,
    val streamUrl: String,
    val headers: String?,
    val drmType: String?,
    val drmKey: String?,
    val mimeHint: String?,
    /** Scheduled start. */
    val start: Long,
    /** Scheduled stop. */
    val stop: Long,
    /** Scheduled airing time of the programme. */
    val programStart: Long?,
    val filePath: String? = null,
    /** Recording state; new entries start as "scheduled". */
    val status: String = "scheduled",
    val sizeBytes: Long = 0,
    val error: String? = null,
)
