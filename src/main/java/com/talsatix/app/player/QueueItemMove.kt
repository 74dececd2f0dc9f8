/*
 * Forwards a request to move a queue item from one position to another, with its action, straight
 * to the playback port.
 */
package com.talsatix.app.player

import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueAction

internal class QueueItemMove(
    private val port: PlaybackPort,
) : (Int, Int, QueueAction) -> Unit {
    override fun invoke(
        from: Int,
        to: Int,
        action: QueueAction,
    ) {
        port.move(from, to, action)
    }
}
