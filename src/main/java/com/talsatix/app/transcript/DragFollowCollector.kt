/*
 * Watches the list's interactions and, at the start of each drag, turns transcript follow off
 * through setFollow, tagging the change with FollowReason.DRAG.
 */
package com.talsatix.app.transcript

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** A drag starting on the list turns follow off. */
private class DragFollowCollector(
    private val controller: TranscriptController,
    private val following: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Stop and Cancel events are ignored, so ending a drag does not turn follow back on here.
        if (value is DragInteraction.Start) {
            setFollow(controller, following, on = false, FollowReason.DRAG)
        }
    }
}
