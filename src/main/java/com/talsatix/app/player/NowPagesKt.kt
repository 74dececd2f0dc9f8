package com.talsatix.app.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Loops until its coroutine is cancelled. Only Scroll and Press events set the flag, and nothing
 * here resets it to false.
 */
private suspend fun AwaitPointerEventScope.awaitFittedArtworkTouch(touched: MutableState<Boolean>) {
  while (true) {
    // Even handled pointer/scroll events can be part of explicit user input,
    // so observe them before child scrollables consume them.
    val event = awaitPointerEvent(PointerEventPass.Initial)
    if (event.type == PointerEventType.Scroll || event.type == PointerEventType.Press) {
      touched.value = true
    }
  }
}
