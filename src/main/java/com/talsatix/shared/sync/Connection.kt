/*
 * Whether the program's server can be reached, and the monitor that reports it.
 */
package com.talsatix.shared.sync

/** The server answers (ONLINE) or does not (DOWN). */
enum class Reachability { ONLINE, DOWN }

/** What the frame shows about the connection. */
data class ConnectionState(val reachability: Reachability)

/** Reports the connection state; listeners are called on the thread that saw the change. */
interface ConnectionMonitor {
    /** The state now. */
    val state: ConnectionState

    /** Calls [listener] with each new state. */
    fun addListener(listener: (ConnectionState) -> Unit)
}
