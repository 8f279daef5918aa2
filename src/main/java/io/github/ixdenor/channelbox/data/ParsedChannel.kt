/*
 * Channel record holding a stream URL plus display, catch-up, DRM and header settings; optional
 * attributes are null and headers an empty map unless given.
 */
package io.github.ixdenor.channelbox.data

data class ParsedChannel(
  val name: String,
  val number: Int?,
  val group: String,
  val logo: String?,
  val url: String,
  val epgId: String?,
  val catchupDays: Int,
  val headers: Map<String, String> = emptyMap(),
  val drmType: String? = null,
  val drmKey: String? = null,
  val manifestType: String? = null,
  val tvgName: String? = null,
  val catchupType: String? = null,
  val catchupSource: String? = null,
)
