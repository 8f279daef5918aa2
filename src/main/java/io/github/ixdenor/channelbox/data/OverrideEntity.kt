package io.github.ixdenor.channelbox.data

// Per-channel customizations; null or false fields mean "no override".
data class OverrideEntity(
  val id: String,
  val name: String? = null,
  val hidden: Boolean = false,
  val locked: Boolean = false,
  val position: Int? = null,
) {
  // True when every field still has its default value.
  val isEmpty: Boolean get() = name == null && !hidden && !locked && position == null
}
