package com.talsatix.app.player

import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.video.VideoAudio

/** `VideoAudio` over [PlaybackPort]: pausing and resuming toggle the port's playback. */
class PortVideoAudio(private val port: PlaybackPort) : VideoAudio {
    override val isPlaying: Boolean get() = port.now?.playing ?: false
    override fun pause() {
        // toggle flips the state, so it runs only when playing. A null `now` counts as not
        // playing.
        if (isPlaying) port.toggle()
    }
    override fun resume() {
        if (!isPlaying) port.toggle()
    }
}
