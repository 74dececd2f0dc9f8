/*
 * The desktop ConnectionMonitor: the server counts as reachable while the transport gets answers.
 * Once a request finds it unreachable, a probe asks again every few seconds until it answers.
 */
package com.talsatix.app.desktop

import com.talsatix.shared.sync.ConnectionMonitor
import com.talsatix.shared.sync.ConnectionState
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Reports what [saw] is told (wire it to [HttpSyncTransport]'s `seen`). While DOWN, [probe] (a
 * request through the same transport) runs every [retryMs]; the first probe runs at [start].
 */
class DesktopConnectionMonitor(
    private val probe: () -> Unit,
    private val retryMs: Long = 5_000,
) : ConnectionMonitor {
    private val listeners = CopyOnWriteArrayList<(ConnectionState) -> Unit>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "connection-probe").apply { isDaemon = true }
    }
    private var retry: ScheduledFuture<*>? = null

    @Volatile
    override var state: ConnectionState = ConnectionState(Reachability.ONLINE)
        private set

    override fun addListener(listener: (ConnectionState) -> Unit) {
        listeners += listener
    }

    /** Checks the server once, in the background. */
    fun start() {
        timer.execute { probe() }
    }

    /** Notes one transport outcome: any HTTP answer means ONLINE, no answer means DOWN. */
    fun saw(answer: SyncAnswer) {
        val next = if (answer is SyncAnswer.Http) Reachability.ONLINE else Reachability.DOWN
        synchronized(this) {
            if (next == state.reachability) return
            state = ConnectionState(next)
            retry?.cancel(false)
            retry = if (next == Reachability.DOWN) {
                timer.scheduleWithFixedDelay({ probe() }, retryMs, retryMs, TimeUnit.MILLISECONDS)
            } else {
                null
            }
        }
        listeners.forEach { it(ConnectionState(next)) }
    }
}
