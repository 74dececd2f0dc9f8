// Test fixture: the stand-in server on a free port, the desktop transport to it, synchronous
// executors, and an in-memory screen cache.
package com.talsatix.app.home

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import java.io.File
import java.util.concurrent.Executor

/** The stand-in server started on port 0; [statuses] records each answer's status (0 = unreachable). */
class StandIn {
    private val server = StubServer(Seed(File("stubs/seed")))
    val origin = "http://127.0.0.1:${server.start(0)}"
    private val http = HttpSyncTransport(origin)
    val statuses = mutableListOf<Int>()
    val transport = SyncTransport { r ->
        http.exchange(r).also { statuses += (it as? SyncAnswer.Http)?.status ?: 0 }
    }

    fun stop() = server.stop()
}

/** Runs each task at once on the caller's thread. */
val direct = Executor { it.run() }

/** Logs nowhere. */
val quiet: (String, String) -> Unit = { _, _ -> }

/** A screen cache in memory; [now] stamps what is put. */
class MemCache(private val now: () -> Long = { 0L }) : ScreenCache {
    val screens = mutableMapOf<String, StoredScreen>()
    override fun read(screen: String): StoredScreen? = screens[screen]
    override fun put(screen: String, etag: String?, body: String) {
        screens[screen] = StoredScreen(etag, body, now())
    }
}
