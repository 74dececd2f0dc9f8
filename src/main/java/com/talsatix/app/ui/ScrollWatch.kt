/*
 * Acts only as an observer in Compose nested scrolling; with a null client it has no effect.
 */
package com.talsatix.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

import com.talsatix.shared.player.PlaybackPort

/** Any non-zero scroll hides the continue pill; nothing is consumed. */
internal class ScrollWatch(private val client: PlaybackPort?) : NestedScrollConnection {
    /**
     * Returning Offset.Zero leaves the whole delta to the child, so scrolling behaves as it would
     * without this connection.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (available != Offset.Zero) client?.hideContinuePill()
        return Offset.Zero
    }
}
