/*
 * Passes a no-argument call straight to the playback port's clearUpNext, so it can serve as a
 * plain callback.
 */
package com.talsatix.app.player

import com.talsatix.shared.player.PlaybackPort

internal class QueueListClearUpNext(
    private val port: PlaybackPort,
) : () -> Unit {
    override fun invoke() {
        port.clearUpNext()
    }
}
