package com.talsatix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.ui.log.UiLog

/**
 * The list view mode of one segment. [set] updates the state, hands the
 * formatted mode to [write] and logs the change; setting the current mode
 * again does nothing.
 */
class ViewModeState(
    private val segment: ViewSegment,
    initial: ListMode,
    private val write: (String) -> Unit,
) {
    var mode by mutableStateOf(initial)
        private set

    fun set(next: ListMode) {
        if (next == mode) return
        // The mode changes before [write] runs, so if [write] throws, the new mode stays set and
        // nothing is logged.
        mode = next
        write(formatListMode(next))
        UiLog.i(segment.logTag(), segment.logLine(next))
    }
}
