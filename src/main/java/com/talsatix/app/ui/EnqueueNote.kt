package com.talsatix.app.ui

import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr

/**
 * Where one queue action stands, as the sentence the user reads; null says nothing. Pure, so the
 * resolver is testable without a player or a screen.
 */
fun enqueueNote(result: EnqueueResult, where: QueueWhere): OcStr? = when (result) {
    // OK is the only result whose sentence depends on where it landed.
    EnqueueResult.OK -> if (where == QueueWhere.NEXT) OcStr.queue_play_next_done else OcStr.queue_add_done
    EnqueueResult.CURRENT -> OcStr.queue_current
    EnqueueResult.FULL -> OcStr.queue_full
    // With no else branch, a new EnqueueResult value won't compile until it is placed here.
    EnqueueResult.REFUSED,
    EnqueueResult.NO_PLAYER,
    EnqueueResult.FAILED -> null
}
