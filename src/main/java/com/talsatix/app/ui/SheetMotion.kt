package com.talsatix.app.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

// Drives a sheet's vertical offset: nested-scroll routing (see [SheetLogic]) and the settle
// animations both act only through the offset.
internal class SheetMotion(val entry: SheetEntry, private val scope: CoroutineScope) {

    var offset by mutableFloatStateOf(0f)  // 0 = the full-height layout; height = fully closed
    var height by mutableFloatStateOf(0f)  // measured panel height
    var windowHeight by mutableFloatStateOf(0f) // measured window height
    var flingPx = 0f                       // fling threshold in pixels

    var active = false   // the sheet can receive input
    var closing = false  // settling off-screen; guards against racing settles
    var placed = false   // the panel has been measured
    var opening = true   // rises to its first anchor; cleared the moment you take control
    var detached = false // the layer has left composition; no gesture reaches it any more
    var gesture = 0f     // distance dragged since the current drag started

    private var job: Job? = null

    // ── the stops ────────────────────────────────────────────────────────────────────────

    // A side sheet always skips the partially expanded stop.
    val anchors: List<Float> get() =
        SheetLogic.anchors(height, windowHeight, entry.skipPartiallyExpanded || side)

    val openAnchor: Float get() = SheetLogic.openAnchor(anchors)

    // Gestures act only while the sheet is active and neither closing nor leaving.
    private val interactive get() = active && !closing && !entry.leaving && !detached

    // True when no settle animation is running.
    val settled: Boolean get() = job?.isActive != true

    // Whether the sheet is shown at the side.
    var side = false

    // ── physics: every drag goes through [SheetLogic]; a screen only wraps one element in it ──

    val connection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            if (!interactive) return Offset.Zero
            val used = SheetLogic.preScrollConsumed(available.y, offset)
            return if (used == 0f) Offset.Zero else Offset(0f, dragBy(used))
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            // Only the finger's leftover moves the sheet; fling momentum from the child never
            // drags it.
            if (!interactive || source != NestedScrollSource.UserInput) return Offset.Zero
            val used = SheetLogic.postScrollConsumed(available.y)
            return if (used == 0f) Offset.Zero else Offset(0f, dragBy(used))
        }

        override suspend fun onPreFling(available: Velocity): Velocity {
            if (!interactive) return Velocity.Zero
            // Only an upward fling while the sheet is lowered is taken here.
            if (available.y >= 0f || offset <= 0f) return Velocity.Zero
            // Owning the fling is what stops its momentum scrolling whatever lies beneath.
            release(available.y)
            // Returning all of it leaves no velocity for the child.
            return available
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            // Settles even when the child used the fling, but reports nothing consumed.
            if (interactive && offset > 0f) release(available.y)
            return Velocity.Zero
        }
    }

    fun cancel() { job?.cancel() }

    // Stops any settle and puts the sheet on its open stop at once, without animating.
    fun snap() {
        job?.cancel()
        offset = openAnchor
    }

    fun settleTo(target: Float, after: (() -> Unit)? = null) {
        // Only one settle may write offset; a newer one replaces the old.
        job?.cancel()
        // Targets within half a pixel snap at once and run after synchronously, so no animation is
        // launched for an unseen move.
        if (abs(target - offset) < 0.5f) {
            offset = target
            after?.invoke()
            return
        }
        job = scope.launch {
            // Starts from wherever offset is now, with zero initial velocity.
            animate(offset, target, 0f, tween(250)) { value, _ -> offset = value }
            after?.invoke()
        }
    }

    fun dragBy(delta: Float): Float {
        job?.cancel() // grab it wherever it is
        opening = false // taking control keeps it open, whatever size it was caught at
        // Clamped to 0..height and returns only what was applied, so the rest goes back to the
        // scroller: offset 100, delta -150 gives target 0 and returns -100.
        val target = (offset + delta).coerceIn(0f, height)
        val used = target - offset
        offset = target
        gesture += used
        return used
    }

    fun release(velocity: Float) {
        val target = SheetLogic.settle(offset, velocity, anchors, height, flingPx)
        // A target within half a pixel of height counts as closed and goes through close(), so
        // onDismiss runs.
        if (target >= height - 0.5f) close() else settleTo(target)
    }

    fun close() {
        // Repeated close calls are ignored until a refused dismissal clears closing.
        if (closing) return
        closing = true
        settleTo(height) {
            entry.onDismiss()
            // If the entry is still not leaving after a short wait, the dismissal was refused.
            scope.launch {
                // After 300 ms, an entry still not leaving means the dismissal was refused, so the
                // sheet reopens.
                delay(300L)
                if (!entry.leaving) {
                    closing = false
                    settleTo(openAnchor) // back to the open stop
                }
            }
        }
    }
}
