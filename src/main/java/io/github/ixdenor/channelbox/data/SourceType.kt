/*
 * Defines the source kinds NONE, M3U and XTREAM as enum constants.
 */
package io.github.ixdenor.channelbox.data

enum class SourceType { NONE, M3U, XTREAM }
