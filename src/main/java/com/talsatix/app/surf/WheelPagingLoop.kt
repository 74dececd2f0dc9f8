/*
 * Loops over raw pointer events and turns scroll events into page actions; the gate sees each
 * scroll's time and vertical delta and returns a signed step.
 */
package com.talsatix.app.surf

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Turns mouse-wheel / trackpad scroll events into page steps via [gate]. */
internal suspend fun AwaitPointerEventScope.pageOnWheel(
    gate: WheelGate,
    act: (SurfKeyAction) -> Unit,
    sheetOpen: State<Boolean>,
) {
    while (true) {
        // The Initial pass sees each event before descendant handlers do.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        // Sheet open: never page the feed behind it.
        if (sheetOpen.value) continue
        val change = event.changes.first()
        val stepDir = gate.accept(change.uptimeMillis, change.scrollDelta.y)
        // Consumed even when the gate rejects the step, so descendants see it as handled.
        change.consume()
        if (stepDir == 0) continue
        // A positive step goes to the next page, a negative one to the previous.
        val action =
            if (stepDir > 0) SurfKeyAction.NEXT_PAGE else SurfKeyAction.PREVIOUS_PAGE
        act(action)
    }
}
