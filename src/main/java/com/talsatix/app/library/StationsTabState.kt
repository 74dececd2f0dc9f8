package com.talsatix.app.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The selected Stations tab, where the last change came from, and a counter bumped on every change. */
public class StationsTabState(
    initial: StationsTab,
    private var origin: String,
    private val write: (String) -> Unit,
) {
    public var tab: StationsTab by mutableStateOf(initial)
        private set
    public var tick: Int by mutableIntStateOf(0)
        private set
    public val from: String get() = origin

    public fun pick(next: StationsTab) {
        // Re-picking the current tab neither bumps tick nor rewrites the setting.
        if (next == tab) return
        origin = "user"
        tab = next
        tick += 1
        write(next.wire)
    }

    /**
     * Unlike pick, this never persists the tab and bumps tick even when unchanged.
     */
    public fun show(next: StationsTab, from: String) {
        origin = from
        tab = next
        tick += 1
    }
}
