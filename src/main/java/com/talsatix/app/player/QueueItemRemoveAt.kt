/*
 * Exposes the port's removeAt as a function that takes the queue index to remove.
 */
package com.talsatix.app.player

import com.talsatix.shared.player.PlaybackPort

internal class QueueItemRemoveAt(
    private val port: PlaybackPort,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        port.removeAt(index)
    }
}
