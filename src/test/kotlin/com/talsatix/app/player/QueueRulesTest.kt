// Up Next rules the queue sheet runs: context rows fold into one "Playing from" card; a user
// row's menu offers only the moves that can happen and runs them with their queue action; an
// auto row offers Not now / Mark played instead.
package com.talsatix.app.player

import com.talsatix.shared.player.QueueAction
import com.talsatix.shared.player.QueueRow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class QueueRulesTest {
    private fun row(i: Int, context: Boolean = false) = QueueRow(i, "episode:$i", "T$i", context = context)

    @Test
    fun contextRowsFoldIntoOneCard() {
        val entries = queueEntries(listOf(row(0), row(1, true), row(2, true), row(3)))
        assertEquals(listOf(QueueEntry.Row(row(0)), QueueEntry.Context(row(1, true), 2), QueueEntry.Row(row(3))), entries)
    }

    @Test
    fun menuOffersPossibleMovesAndRunsThem() {
        // Current is 0 of 4: row 3 can play next and go up, not down.
        assertEquals(
            listOf(QueueMenuItem.PLAY_NEXT, QueueMenuItem.MOVE_UP, QueueMenuItem.REMOVE),
            queueMenuItems(3, 4, 0),
        )
        assertEquals(listOf(QueueMenuItem.NOT_NOW), queueMenuItems(3, 4, 0, auto = true, canMark = false))
        val moves = mutableListOf<Triple<Int, Int, QueueAction>>()
        val removed = mutableListOf<Int>()
        runQueueMenuItem(QueueMenuItem.PLAY_NEXT, 3, 4, 0, { f, t, a -> moves += Triple(f, t, a) }, { removed += it })
        runQueueMenuItem(QueueMenuItem.MOVE_DOWN, 3, 4, 0, { f, t, a -> moves += Triple(f, t, a) }, { removed += it })
        runQueueMenuItem(QueueMenuItem.REMOVE, 2, 4, 0, { f, t, a -> moves += Triple(f, t, a) }, { removed += it })
        assertEquals(listOf(Triple(3, 1, QueueAction.PLAY_NEXT)), moves)
        assertEquals(listOf(2), removed)
    }
}
