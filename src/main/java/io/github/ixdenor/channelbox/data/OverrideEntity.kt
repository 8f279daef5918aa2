package io.github.ixdenor.channelbox.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Per-channel customizations; null or false fields mean "no override".
@Entity(tableName = "overrides")
data class OverrideEntity(
  @PrimaryKey val id: String,
  val name: String? = null,
  val hidden: Boolean = false,
  val locked: Boolean = false,
  val position: Int? = null,
) {
  // True when every field still has its default value.
  val isEmpty: Boolean get() = name == null && !hidden && !locked && position == null
}
