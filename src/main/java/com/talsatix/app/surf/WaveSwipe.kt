package com.talsatix.app.surf

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.talsatix.shared.catalog.WaveDrag
import com.talsatix.shared.catalog.waveDrag
import kotlin.math.abs

/**
 * Horizontal capture with a **dominance gate**.
 *
 * The gesture is taken only when the drag is clearly horizontal (`|dx| > 2·|dy|`) at the
 * touch-slop decision; a mostly-vertical drag is ignored and left to other handlers.
 *
 * On release the displacement is classified by [waveDrag]; a cancelled drag reports
 * [WaveDrag.NONE]. No drag is taken while the handler reports busy.
 */
fun Modifier.waveSwipe(handler: WaveSwipeHandler): Modifier = composed {
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Long-lived drag callbacks read `handler` through a stable State so a recomposition inside
    // the drag never restarts it.
    val h by rememberUpdatedState(handler)
    Modifier
        .onGloballyPositioned { coords = it }
        .pointerInput(Unit) {
            awaitEachGesture {
                // Horizontal position in window coordinates, or the local one before layout.
                fun windowX(local: Offset): Float =
                    coords?.localToWindow(local)?.x ?: local.x

                val down = awaitFirstDown()
                val startX = windowX(down.position)
                // Before layout, falls back to the pointer node's own size.
                val width = (coords?.size?.width ?: size.width).toFloat()
                // Reject a drag that starts inside an edge zone.
                if (startX < h.edgeLeft() || startX > width - h.edgeRight()) return@awaitEachGesture
                var dyLock = 0f
                var locked = false
                // An unconsumed slop callback leaves detection running, so a drag that starts
                // vertical can still lock once it turns horizontal.
                val slop = awaitTouchSlopOrCancellation(down.id) { change, _ ->
                    val dx = windowX(change.position) - startX
                    val dy = change.position.y - down.position.y
                    // Strict inequality: dx 20 with dy 9 locks (20 > 18), but dy 10 does not. A
                    // busy handler never locks, so the drag is never taken.
                    if (!h.busy() && abs(dx) > 2f * abs(dy)) {
                        change.consume()
                        // Keeps the vertical offset at the lock point; release classification uses
                        // it, not the final dy.
                        dyLock = dy
                        locked = true
                    }
                }
                if (slop == null || !locked) return@awaitEachGesture
                val tracker = VelocityTracker()
                // Measured from the down point, so the first follow already includes the slop
                // distance.
                var dx = windowX(slop.position) - startX
                tracker.addPosition(slop.uptimeMillis, Offset(dx, 0f))
                h.onFollow(dx)
                // False when the pointer is consumed elsewhere, which reports NONE rather than
                // classifying.
                val ended = horizontalDrag(slop.id) { change ->
                    dx = windowX(change.position) - startX
                    tracker.addPosition(change.uptimeMillis, Offset(dx, 0f))
                    change.consume()
                    h.onFollow(dx)
                }
                val vx = tracker.calculateVelocity().x
                h.onEnd(
                    if (ended) waveDrag(dx, dyLock, vx, h.busy(), h.distance(), h.velocity())
                    else WaveDrag.NONE,
                )
            }
        }
}
