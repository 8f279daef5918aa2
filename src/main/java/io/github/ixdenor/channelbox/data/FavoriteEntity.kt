/*
 * Stores each favourited channel as a Room row holding only its channel id.
 */
package io.github.ixdenor.channelbox.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The primary key allows one row per channel, stored in column favouriteId.
 */
@Entity(tableName = "favourites")
data class FavoriteEntity(@PrimaryKey @ColumnInfo(name = "favouriteId") val channelId: String)
