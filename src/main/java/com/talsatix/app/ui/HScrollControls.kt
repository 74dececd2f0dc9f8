package com.talsatix.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A vertical wheel on a horizontal row moves the row: each notch scrolls the
// row's ScrollState by `notch` pixels.
fun CoroutineScope.scrollWheelNotches(
    state: ScrollState,
    notches: Float,
    notch: Float,
) {
    // Fire-and-forget: 3 notches at 40px scroll 120px, and negative notches scroll back. The
    // caller does not wait for the scroll to finish.
    launch { state.scrollBy(notches * notch) }
}

// A D-pad move off the row's edge must REVEAL what is off-screen, not die at
// the last mounted cell.
//
// On a directional press: plain moveFocus FIRST (never hijack a movement that
// already has a target); only when nothing lies that way, reveal more in that
// direction, then retry ONCE.
fun Modifier.hScrollKeys(reveal: suspend (Int) -> Unit): Modifier =
    composed {
        val focusManager = LocalFocusManager.current
        val scope = rememberCoroutineScope()
        onKeyEvent { key ->
            if (key.type != KeyEventType.KeyDown) return@onKeyEvent false
            val dir = when (key.key) {
                Key.DirectionRight -> 1
                Key.DirectionLeft -> -1
                else -> return@onKeyEvent false
            }
            val fd = if (dir > 0) FocusDirection.Right else FocusDirection.Left
            // This runs in a coroutine because reveal suspends, so the handler returns before
            // focus has moved.
            scope.launch {
                if (!focusManager.moveFocus(fd)) {
                    reveal(dir)
                    // The move is retried once and its result ignored, so a reveal that adds
                    // nothing cannot loop.
                    focusManager.moveFocus(fd)
                }
            }
            // Every left or right KeyDown is consumed, even when focus ends up not moving.
            true
        }
    }
