package com.talsatix.app.show

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * A desktop **secondary-click** (right-click) handler. Observes each raw
 * [PointerEventType.Press] with [PointerButton.Secondary] in the initial pass without consuming it.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.onSecondaryClick(onClick: () -> Unit): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees the press before children do, so a child consuming it
                // can't hide it. The loop ends only when pointerInput is cancelled.
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                if (event.type == PointerEventType.Press && event.button == PointerButton.Secondary) {
                    onClick()
                }
            }
        }
    }
