package com.talsatix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.talsatix.shared.player.PlaybackPort

/**
 * Detaches a [PlaybackPort]'s player callback and a [FramePlatform]'s seek
 * callback when the effect is disposed.
 * The client's callback is only cleared while it is still THIS [onPlayer],
 * so a newer attach survives the older screen's dispose.
 */
class PlayerDisposable(
    private val client: PlaybackPort?,
    private val onPlayer: OnPlayer,
    private val platform: FramePlatform,
    private val seek: OnSeek,
) : DisposableEffectResult {
    override fun dispose() {
        // A null client skips this check, and a client now holding another callback is left
        // untouched.
        if (client?.onPlayer === onPlayer) client.onPlayer = null
        // Runs whether or not the player callback was cleared.
        platform.detachSeek(seek)
    }
}
