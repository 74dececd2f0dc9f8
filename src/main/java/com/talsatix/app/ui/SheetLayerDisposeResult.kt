package com.talsatix.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose handler of the sheet layer: stops the motion and detaches the entry's close request.
 */
private class SheetLayerDisposeResult(
    private val motion: SheetMotion,
    private val record: SheetEntry,
) : DisposableEffectResult {
    /**
     * Stops the motion, then clears requestClose so the entry can no longer close through this
     * layer.
     */
    override fun dispose() {
        motion.cancel()
        record.requestClose = null
    }
}
