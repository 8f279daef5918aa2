/*
 * Room row for one channel, keyed by id. catchupDays defaults to 0, which Catchup.isAvailable
 * rejects, and the optional fields default to null.
 */
package io.github.ixdenor.channelbox.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey val id: String,
    val number: Int,
    val name: String,
    val groupTitle: String,
    val logoUrl: String?,
    val streamUrl: String,
    val epgId: String?,
    val catchupDays: Int = 0,
    val headers: String? = null,
    val drmType: String? = null,
    val drmKey: String? = null,
    val mimeHint: String? = null,
    val catchupType: String? = null,
    val catchupSource: String? = null,
    val playlistId: String? = null,
)
