package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import io.github.ixdenor.channelbox.data.ChannelEntity
import io.github.ixdenor.channelbox.data.StreamSpecs
import io.github.ixdenor.channelbox.player.TvPlayer
import kotlin.math.abs

/**
 * Multi-view: up to four channels playing at the same time in a
 * quarter layout. Exactly one tile carries audio; every other tile
 * plays muted. Moving focus swaps the audible tile.
 *
 * Each tile owns its own [TvPlayer].
 */
class MultiViewState {

    /** The channels being watched, one per tile, in tile order. */
    val channels = mutableStateListOf<ChannelEntity>()

    /**
     * This list stays index-aligned with channels: every add or remove touches both at the same
     * index.
     */
    private val players = mutableListOf<TvPlayer>()

    /** Tile with the audio. */
    var focused by mutableIntStateOf(0)

    /** Bumped whenever tiles are added, removed or cleared, so the UI recomposes. */
    var version by mutableIntStateOf(0)

    /** The tile that is waiting for a channel to be picked. */
    var pickTarget by mutableIntStateOf(0)

    /**
     * Bumped every time the hint should be shown. The value is a token,
     * not a flag, so the hint can be triggered again.
     */
    var hintToken by mutableIntStateOf(0)

    val count: Int get() = channels.size
    val canAdd: Boolean get() = count < MAX

    fun player(tile: Int): TvPlayer? = players.getOrNull(tile)

    /**
     * Enters multi-view with [first] in the first tile, stopping the
     * main player and dropping any previous tiles.
     */
    fun start(vm: TvViewModel, first: ChannelEntity?) {
        // The main player is stopped first so only tile players make sound.
        vm.player.stop()
        release()
        focused = 0
        first?.let { assign(vm, 0, it) }
    }

    /**
     * Puts [channel] into [tile], swapping out whatever was there, or
     * adds a new focused tile when [tile] is past the end and there is room.
     */
    fun assign(vm: TvViewModel, tile: Int, channel: ChannelEntity) {
        if (tile < count) {
            channels[tile] = channel
        } else {
            // When four tiles are already shown, assigning past the end changes nothing.
            if (!canAdd) return
            channels += channel
            players += vm.newTilePlayer()
            focused = count - 1
            version++
        }
        // A past-end tile was just appended at count - 1, so with two tiles assigning tile 5
        // starts the player at index 2.
        players[tile.coerceAtMost(count - 1)].play(StreamSpecs.from(channel))
        updateVolumes()
    }

    /** Removes a tile. Removing the last channel simply empties the screen. */
    fun remove(tile: Int) {
        if (tile !in 0 until count) return
        players.removeAt(tile).release()
        channels.removeAt(tile)
        // A tile removed before the focused one moves the focus down with its channel.
        if (tile < focused) focused--
        // Focus is clamped to the new last tile, or 0 once no tiles remain.
        focused = focused.coerceAtMost((count - 1).coerceAtLeast(0))
        version++
        updateVolumes()
    }

    /**
     * Picks the nearest tile in the given direction using the screen
     * position rather than the index: with four tiles the visual
     * neighbour is not the obvious one from the array.
     */
    fun move(dx: Int, dy: Int) {
        val rects = layout(count)
        // With no tiles, or a focus outside the layout, there is nothing to move from.
        val current = rects.getOrNull(focused) ?: return
        val (cx, cy) = current.cx to current.cy

        var best = -1
        var bestScore = Float.MAX_VALUE
        rects.indices.filter { it != focused }.forEach { i ->
            val r = rects[i]
            // Only consider tiles lying in a requested direction.
            val inDirection = dx > 0 && r.cx > cx + 0.01f || dx < 0 && r.cx < cx - 0.01f ||
                dy > 0 && r.cy > cy + 0.01f || dy < 0 && r.cy < cy - 0.01f
            if (!inDirection) return@forEach

            // Drift across the travel axis counts double, so a tile in
            // line wins over a diagonal one.
            val along = if (dx != 0) abs(r.cx - cx) else abs(r.cy - cy)
            val across = if (dx != 0) abs(r.cy - cy) else abs(r.cx - cx)
            // With four tiles and focus on tile 0 (centre 0.25, 0.25), moving right scores tile 1
            // as 0.5 and tile 3 as 0.5 + 0.5 × 2 = 1.5, so tile 1 wins.
            val score = along + across * 2f
            if (score < bestScore) {
                bestScore = score
                best = i
            }
        }
        // When no tile lies in the requested direction, focus and volumes stay as they were.
        if (best >= 0) {
            focused = best
            updateVolumes()
        }
    }

    /** Gives tile [tile] the audio. */
    fun select(tile: Int) {
        focused = tile
        updateVolumes()
    }

    private fun updateVolumes() {
        // Exactly one tile gets volume 1 only when focused is a valid index.
        players.forEachIndexed { i, p -> p.exo.volume = if (i == focused) 1f else 0f }
    }

    /** Stops and drops every tile. */
    fun release() {
        players.forEach { it.release() }
        players.clear()
        channels.clear()
        version++
    }

    /** A tile rectangle in relative coordinates (0..1). */
    data class Rect(val x: Float, val y: Float, val w: Float, val h: Float) {
        val cx get() = x + w / 2
        val cy get() = y + h / 2
    }

    companion object {
        /** Most tiles shown at once. */
        const val MAX = 4

        /** The fixed tile geometry for a given count. */
        fun layout(count: Int): List<Rect> = when (count) {
            // Any count other than 1 to 4, including zero, gets no rectangles.
            1 -> listOf(Rect(0f, 0f, 1f, 1f))
            2 -> listOf(Rect(0f, 0f, 0.5f, 1f), Rect(0.5f, 0f, 0.5f, 1f))
            // With three tiles, one fills the left half and two stack on the right.
            3 -> listOf(
                Rect(0f, 0f, 0.5f, 1f),
                Rect(0.5f, 0f, 0.5f, 0.5f),
                Rect(0.5f, 0.5f, 0.5f, 0.5f),
            )
            4 -> listOf(
                Rect(0f, 0f, 0.5f, 0.5f),
                Rect(0.5f, 0f, 0.5f, 0.5f),
                Rect(0f, 0.5f, 0.5f, 0.5f),
                Rect(0.5f, 0.5f, 0.5f, 0.5f),
            )
            else -> emptyList()
        }
    }
}
