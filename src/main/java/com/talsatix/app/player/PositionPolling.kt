/*
 * Copies the playhead into the position state, reading it again every 500 ms while the state says
 * playing and exactly once otherwise.
 */
package com.talsatix.app.player

import androidx.compose.runtime.MutableLongState
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlaybackPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Poll the playhead every 500ms while playing. */
internal suspend fun CoroutineScope.pollPosition(
    port: PlaybackPort,
    now: NowState,
    position: MutableLongState,
) {
    while (true) {
        position.longValue = port.positionMs()
        // Checked after the read, so a paused state still gets one fresh position before the loop
        // ends.
        if (!now.playing) break
        delay(500)
    }
}
