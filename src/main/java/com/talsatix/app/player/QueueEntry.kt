package com.talsatix.app.player

import com.talsatix.shared.player.QueueRow

/**
 * Each entry is either one row or a collapsed group shown as its first row.
 */
sealed interface QueueEntry {
    data class Row(val row: QueueRow) : QueueEntry
    /** A collapsed group of [count] rows, anchored by its [first] row. */
    data class Context(val first: QueueRow, val count: Int) : QueueEntry
}
