package io.github.ixdenor.channelbox.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * On-demand VOD imported from an M3U playlist: a movie, a series show (grouping row), or one of its
 * episodes, stored as a flat table.
 */
@Entity(
    tableName = "vod",
    indices = [
        Index("playlistId"),
        Index(value = ["kind", "category"]),
        Index(value = ["kind", "seriesKey"]),
        Index(value = ["kind", "sortIndex"]),
    ],
)
data class VodEntity(
    @PrimaryKey val id: String,
    val playlistId: String,
    val kind: String,
    val title: String,
    val category: String,
    val poster: String?,
    val url: String?,
    val headers: String?,
    /** Groups the episodes of one show; also the id of the show's own grouping row (`show:<seriesKey>`). */
    val seriesKey: String?,
    val season: Int,
    val episode: Int,
    /** Set to 0 by [VodBuilder]. */
    val added: Long,
    /** Negated parse order within the playlist. */
    val sortIndex: Int,
    val plot: String?,
    val rating: String?,
    val year: String?,
)
