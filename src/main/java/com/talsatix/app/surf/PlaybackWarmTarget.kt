package com.talsatix.app.surf

import androidx.compose.runtime.State
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.surf.WarmTarget

/** WarmTarget that forwards to the current PlaybackPort. Null-safe: with no
 *  port, warms are ignored and `warm` returns false. */
internal class PlaybackWarmTarget(
    private val playback: State<PlaybackPort?>,
) : WarmTarget {
    /**
     * The port is read on every call, so a later replacement port is used. With no port, nothing
     * is warmed.
     */
    override fun warm(item: PlayableItem): Boolean = playback.value?.warm(item) ?: false
    override fun release() { playback.value?.releaseWarm() }
}
