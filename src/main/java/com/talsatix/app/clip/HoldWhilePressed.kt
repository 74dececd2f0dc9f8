package com.talsatix.app.clip

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.withTimeoutOrNull

/** A press held past the long-press timeout holds the stories until release; a quicker release stays a tap. */
private suspend fun PressGestureScope.holdWhilePressed(
    pointerInput: PointerInputScope,
    stories: ClipStories,
) {
    // Null means the timeout elapsed with the pointer still down; a release in time returns
    // non-null.
    val timedOut = withTimeoutOrNull(pointerInput.viewConfiguration.longPressTimeoutMillis) {
        tryAwaitRelease()
    }
    if (timedOut != null) return // released before the hold registered: a tap
    stories.hold(true)
    tryAwaitRelease()
    stories.hold(false)
}
