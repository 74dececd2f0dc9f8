/*
 * Turns a vertical drag on one queue row into a queue move. While the finger moves, offset
 * collects the dragged pixels and dragging stays true so the row can follow it. On release, the
 * latest row index, current position, count and spans go to dragTarget, and any non-null target is
 * sent to the port as a DRAG move. Both the end and cancel paths clear the flag and the offset, so
 * the next drag starts from zero.
 */
package com.talsatix.app.player

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueAction
import com.talsatix.shared.player.QueueRow
import com.talsatix.shared.player.RowSpan
import com.talsatix.shared.player.dragTarget

/**
 * Row, position, count and spans are read through State only at drag end, so dragTarget sees the
 * values current at release rather than those present when the handler was built.
 */
internal class QueueItemDragGesture(
    private val dragging: MutableState<Boolean>,
    private val offset: MutableFloatState,
    private val port: PlaybackPort,
    private val latestRow: State<QueueRow>,
    private val latestCurrent: State<Int>,
    private val latestCount: State<Int>,
    private val latestSpans: State<() -> List<RowSpan>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Consuming each change stops parent scrollers from also handling the same vertical
        // movement.
        detectVerticalDragGestures(
            onDragStart = {
                dragging.value = true
                offset.floatValue = 0f
            },
            onVerticalDrag = { change, dy ->
                change.consume()
                offset.floatValue = offset.floatValue + dy
            },
            onDragEnd = {
                val r = latestRow.value
                val to =
                    dragTarget(
                        from = r.index,
                        current = latestCurrent.value,
                        count = latestCount.value,
                        movedPx = offset.floatValue,
                        spans = latestSpans.value.invoke(),
                    )
                dragging.value = false
                offset.floatValue = 0f
                // A null target means the drag did not reach another slot.
                if (to != null) {
                    port.move(r.index, to, QueueAction.DRAG)
                }
            },
            onDragCancel = {
                dragging.value = false
                offset.floatValue = 0f
            },
        )
    }
}
