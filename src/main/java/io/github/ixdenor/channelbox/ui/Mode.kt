/*
 * Lists the screens or overlays the UI can be in.
 */
package io.github.ixdenor.channelbox.ui

enum class Mode { PLAYER, CHANNEL_LIST, GUIDE, GROUPS, PROGRAM_MENU, RECORDINGS, RECORDING_MENU, PLAYBACK, SETTINGS, SETUP, EXIT_CONFIRM, UPDATE, OPTIONS, MULTIVIEW, VOD, SEARCH }
