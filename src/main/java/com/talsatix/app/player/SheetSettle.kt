package com.talsatix.app.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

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
) = com.talsatix.app.player.settle(
    animated, density, scope, offsetPx, settling, onClose, heightPx, velocity,
)
