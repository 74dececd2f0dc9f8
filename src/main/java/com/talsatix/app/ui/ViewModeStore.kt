package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.LocalDeviceSettings

// View-mode (grid/list) persistence per segment, stored in the
// [com.talsatix.ui.platform.DeviceSettings] provided by [LocalDeviceSettings].
@Composable
internal fun rememberViewMode(segment: ViewSegment): ViewModeState {
    val store = LocalDeviceSettings.current
    // Search on the wide grid layout falls back to grid; the fallback is only
    // used when no stored value can be read.
    val wide = LocalWideGrid.current && segment == ViewSegment.SEARCH
    // Keyed on segment, store and the wide flag, so a change in any of them re-reads storage and
    // rebuilds the state.
    val state = remember(segment, store, wide) {
        // A failing read becomes null instead of throwing, which sends parsing to the fallback.
        val saved = runCatching { store.get(segment.key) }.getOrNull()
        val fallback = if (wide) ListMode.GRID else segment.default
        // Write failures are caught and dropped.
        ViewModeState(segment = segment, initial = parseListMode(saved, fallback)) { selected ->
            runCatching { store.put(segment.key, selected) }
        }
    }
    // Keyed on segment only, so this logs once per segment, not on each mode change.
    LaunchedEffect(segment) {
        UiLog.i(segment.logTag(), segment.logLine(state.mode))
    }
    return state
}
