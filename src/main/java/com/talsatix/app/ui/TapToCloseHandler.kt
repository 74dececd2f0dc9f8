package com.talsatix.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A tap closes the sheet while it is active and no longer opening. */
private class TapToCloseHandler(
    private val active: Boolean,
    private val motion: SheetMotion,
) : PointerInputEventHandler {
    /**
     * active is fixed at construction; opening is read at each tap, so taps during opening are
     * ignored.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onTap = { if (active && !motion.opening) motion.close() },
    )
}
