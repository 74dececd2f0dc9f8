package com.talsatix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsatix.shared.sync.ConnectionMonitor
import com.talsatix.shared.sync.ConnectionState

import java.util.concurrent.Executor

/**
 * Observable twin of the shared [ConnectionMonitor]. Updates from the monitor are written to
 * Compose state on [main], whatever thread they arrive on.
 */
class ConnectionController(
    monitor: ConnectionMonitor,
    private val main: Executor
) {
    /**
     * Starts from the monitor's current value, so it holds a real state before any update arrives.
     */
    var state by mutableStateOf(monitor.state)
        private set

    init {
        // Compose state is written only on main, never on the thread the monitor calls back on.
        monitor.addListener { next -> main.execute { state = next } }
    }
}
