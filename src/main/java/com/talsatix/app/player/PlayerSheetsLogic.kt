package com.talsatix.app.player

import com.talsatix.shared.download.downloadable
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueAction
import com.talsatix.shared.player.QueueRow
import com.talsatix.shared.player.SPEED_STEPS
import com.talsatix.shared.player.moveDown
import com.talsatix.shared.player.moveUp
import com.talsatix.shared.player.playNextMove

/** The speed sheet's preset chips, taken from the shared `SPEED_STEPS`. */
val speedChips: List<Float> = SPEED_STEPS

/** The speed sheet may open only when the now-playing item allows speed changes. */
fun speedSheetOpen(now: NowState?): Boolean = now?.speedAllowed == true

/** Download is offered when no downloadability reason exists. */
fun downloadOffered(item: PlayableItem?): Boolean = item != null && downloadable(item) == null

/** The queue sheet splits at the queue|context boundary: the context rows render as one
 *  "Playing from" card at the position of the first context row, counting every context row;
 *  all other rows stay rows. */
fun queueEntries(rows: List<QueueRow>): List<QueueEntry> {
    // Counted over all rows first, so the card's count includes context rows that come after it,
    // even ones not next to each other.
    val ctx = rows.filter { it.context }
    return buildList {
        var placed = false
        for (r in rows) {
            if (!r.context) {
                add(QueueEntry.Row(r))
            } else if (!placed) {
                placed = true
                add(QueueEntry.Context(r, ctx.size))
            }
        }
    }
}

/**
 * The queue row's `...` menu. An auto row gets Not now / Mark played, with [canMark] gating
 * Mark played; a user row gets whichever moves are possible, then Remove.
 */
fun queueMenuItems(
    from: Int,
    count: Int,
    current: Int,
    auto: Boolean = false,
    canMark: Boolean = true,
): List<QueueMenuItem> =
    buildList {
        // canMark only matters for auto rows.
        if (auto) {
            add(QueueMenuItem.NOT_NOW)
            if (canMark) add(QueueMenuItem.MARK_PLAYED)
        } else {
            // A move is offered only when its helper gives a non-null move; Remove always is.
            if (playNextMove(from, current) != null) add(QueueMenuItem.PLAY_NEXT)
            if (moveUp(from, current) != null) add(QueueMenuItem.MOVE_UP)
            if (moveDown(from, count, current) != null) add(QueueMenuItem.MOVE_DOWN)
            add(QueueMenuItem.REMOVE)
        }
    }

/** Run one [QueueMenuItem] of a user row: moves go through [move] with their [QueueAction],
 *  removal through [remove]. */
fun runQueueMenuItem(
    item: QueueMenuItem,
    from: Int,
    count: Int,
    current: Int,
    move: (Int, Int, QueueAction) -> Unit,
    remove: (Int) -> Unit,
) {
    when (item) {
        // A null from the helper means no move, so nothing runs.
        QueueMenuItem.PLAY_NEXT -> playNextMove(from, current)?.let {
            move(it.first, it.second, QueueAction.PLAY_NEXT)
        }
        QueueMenuItem.MOVE_UP -> moveUp(from, current)?.let { move(it.first, it.second, QueueAction.UP) }
        QueueMenuItem.MOVE_DOWN -> moveDown(from, count, current)?.let {
            move(it.first, it.second, QueueAction.DOWN)
        }
        QueueMenuItem.REMOVE -> remove(from)
        // Auto-row items do nothing here; runAutoMenuItem handles them.
        QueueMenuItem.NOT_NOW, QueueMenuItem.MARK_PLAYED -> Unit // not queue-kind items
    }
}

/** Run an auto row's [QueueMenuItem] — Not now / Mark played, the two menu actions
 *  [runQueueMenuItem] ignores. */
fun runAutoMenuItem(
    item: QueueMenuItem,
    from: Int,
    notNow: (Int) -> Unit,
    markPlayed: (Int) -> Unit,
) {
    when (item) {
        QueueMenuItem.NOT_NOW -> notNow(from)
        QueueMenuItem.MARK_PLAYED -> markPlayed(from)
        else -> Unit
    }
}
