/*
 * The queue as the Up Next sheet sees it: its rows, their on-screen spans, where a queue offer
 * lands, and the rules for moving a row (Play next, Up, Down, drag).
 */
package com.talsatix.shared.player

/**
 * One queue row at [index]: the item's [mediaId] and what the row shows. [auto] marks a row of the
 * auto Up Next tail, [context] a row of the "Playing from" context.
 */
data class QueueRow(
    val index: Int,
    val mediaId: String,
    val title: String,
    val subtitle: String? = null,
    val artwork: String? = null,
    val auto: Boolean = false,
    val context: Boolean = false,
)

/** Where the row at [index] is drawn in the list, from [top] to [bottom] in pixels. */
data class RowSpan(val index: Int, val top: Int, val bottom: Int)

/**
 * Where a queue offer went: into the player's live PLAYLIST, into the STORED queue, or into an
 * empty stored queue (STORED_EMPTY) that is anchored at the last played item.
 */
enum class QueueTarget { PLAYLIST, STORED, STORED_EMPTY }

// Rows at or before the current one (played and playing) stay where they are: a row moves only
// among the rows after [current].

/** Play next: the row at [from] to right after [current]; null when it is already there or can't move. */
fun playNextMove(from: Int, current: Int): Pair<Int, Int>? =
    if (from > current + 1) from to current + 1 else null

/** One step up; null when the row above is the current one or the row can't move. */
fun moveUp(from: Int, current: Int): Pair<Int, Int>? =
    if (from - 1 > current) from to from - 1 else null

/** One step down; null for the last of [count] rows or a row that can't move. */
fun moveDown(from: Int, count: Int, current: Int): Pair<Int, Int>? =
    if (from > current && from + 1 < count) from to from + 1 else null

/**
 * The index a dragged row lands at: the row whose span holds the dragged row's centre after
 * [movedPx], kept after [current] and inside [count]. Null when the row can't move, is not on
 * screen, or lands where it started.
 */
fun dragTarget(from: Int, current: Int, count: Int, movedPx: Float, spans: List<RowSpan>): Int? {
    if (from <= current || from >= count) return null
    val own = spans.firstOrNull { it.index == from } ?: return null
    val centre = (own.top + own.bottom) / 2f + movedPx
    val landed = spans.firstOrNull { centre >= it.top && centre <= it.bottom }?.index
        ?: when {
            // Past the first or last visible row: the drag goes as far as the list shows.
            centre < spans.minOf { it.top } -> spans.minOf { it.index }
            centre > spans.maxOf { it.bottom } -> spans.maxOf { it.index }
            else -> return null
        }
    val to = landed.coerceIn(current + 1, count - 1)
    return to.takeIf { it != from }
}
