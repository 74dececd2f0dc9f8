package com.talsatix.app.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.animation.core.animate
import kotlinx.coroutines.launch

/** Settle the sheet when a drag stops. */
internal fun settleSheet(
    animated: () -> Boolean,
    density: Float,
    scope: CoroutineScope,
    offsetPx: MutableFloatState,
    settling: MutableState<Job?>,
    onClose: (CloseVia) -> Unit,
    heightPx: MutableIntState,
    velocity: Float,
) = offsetPx.settle(animated, density, scope, heightPx, settling, onClose, velocity)

/** Moves the sheet by [dy] (down is positive), never above its open place; a running settle stops. */
internal fun MutableFloatState.pull(settling: MutableState<Job?>, dy: Float) {
    settling.value?.cancel()
    settling.value = null
    floatValue = (floatValue + dy).coerceAtLeast(0f)
}

/**
 * Ends a drag of the sheet: far or fast enough down ([dragEnd]) it slides out of [heightPx] and
 * closes through [onClose] with [CloseVia.DRAG], otherwise it goes back to its open place. Without
 * [animated] motion it jumps. The running animation is kept in [settling].
 */
internal fun MutableFloatState.settle(
    animated: () -> Boolean,
    density: Float,
    scope: CoroutineScope,
    heightPx: MutableIntState,
    settling: MutableState<Job?>,
    onClose: (CloseVia) -> Unit,
    velocityPxPerSec: Float,
) {
    settling.value?.cancel()
    val end = dragEnd(floatValue, velocityPxPerSec, density)
    val target = if (end == DragEnd.DISMISS) heightPx.intValue.toFloat() else 0f
    settling.value = scope.launch {
        if (animated()) {
            animate(floatValue, target, velocityPxPerSec) { value, _ -> floatValue = value }
        } else {
            floatValue = target
        }
        settling.value = null
        if (end == DragEnd.DISMISS) onClose(CloseVia.DRAG)
    }
}
