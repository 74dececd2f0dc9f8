package com.talsatix.app.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent

import kotlin.math.abs

/**
 * The desktop shelf gestures: `Shift+scroll` steps through the shelf, and a mostly sideways
 * scroll rolls it. Listens in the Initial pass so an inner scrollable can't take the wheel first.
 */
@OptIn(ExperimentalComposeUiApi::class)
val DesktopShelfStyle = ShelfStyle(fit = true) { modifier, onStep, onSideways ->
    modifier.onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
        val change = event.changes.firstOrNull() ?: return@onPointerEvent
        // A scroll that another listener has already handled is left alone.
        if (change.isConsumed) return@onPointerEvent
        val d = change.scrollDelta
        when {
            event.keyboardModifiers.isShiftPressed -> {
                // Shift makes a 1-D axis of any wheel: the vertical clicks become prev/next.
                val step = if (d.y != 0f) d.y else d.x
                if (step != 0f) {
                    // Only the sign counts, so any wheel delta, however large, moves exactly one
                    // step.
                    onStep(if (step > 0) 1 else -1)
                    event.changes.forEach { it.consume() }
                }
            }
            // Ties count as sideways, so (3, 3) rolls the shelf. Mostly-vertical scrolls are left
            // unconsumed for inner scrollables.
            d.x != 0f -> if (abs(d.x) >= abs(d.y)) {
                onSideways(d.x)
                event.changes.forEach { it.consume() }
            }
        }
    }
}
