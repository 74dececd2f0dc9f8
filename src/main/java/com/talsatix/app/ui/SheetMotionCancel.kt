/*
 * Adapts a SheetMotion into a suspend callback that cancels its motion when invoked.
 */
package com.talsatix.app.ui

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

/** Cancels the running motion. */
private class SheetMotionCancel(private val motion: SheetMotion) {
    /**
     * Scope and offset are ignored; every call cancels the same motion.
     */
    suspend operator fun invoke(scope: CoroutineScope, offset: Offset) {
        motion.cancel()
    }
}
