/*
 * Runs AppWebSession against the stub server's web routes through a real HttpSyncTransport, with a
 * hand-set clock, executors that run inline and a cookie jar that records every cookie it is
 * given. A wrapping transport counts each exchange as one mint. Because both executors run tasks
 * on the calling thread, ensure's callback has already run by the time the helper returns. The
 * test checks cookie reuse while the session lives, a fresh mint and arrival after an hour, and
 * the server's limit of two mints a minute.
 */
package com.talsatix.app.web

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.stubs.server.WebRoutes
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.Executor

class AppWebSessionTest {
    private val server = StubServer(Seed(File("stubs/seed")), listOf(WebRoutes))
    /**
     * The seed issues the token for acct-1, and the transport sends it with each exchange.
     */
    private val token = server.seed.issueToken("acct-1")
    private val http = HttpSyncTransport("http://127.0.0.1:${server.start(0)}", { token })
    private val direct = Executor { it.run() }
    /**
     * The session reads time only from this value, so tests move the clock by adding to it.
     */
    private var now = 1_000_000L
    private var mints = 0
    private val cookies = mutableListOf<String>()
    private val jar = object : WebJar {
        override fun set(cookie: String, done: (Boolean) -> Unit) { cookies += cookie; done(true) }
        override fun dropSession() = Unit
        override fun clearAll() { cookies.clear() }
    }
    /**
     * Every exchange through this wrapper counts as one mint before it is passed to the real
     * transport.
     */
    private val transport = SyncTransport { mints++; http.exchange(it) }
    private val session = AppWebSession(transport, { AccountId("acct-1") }, direct, direct, { now }, jar, { _, _ -> {} }) { }

    @AfterEach
    fun stop() = server.stop()

    private fun ensure(force: Boolean = false): WebSessionOutcome {
        var out: WebSessionOutcome? = null
        session.ensure(force) { out = it }
        // This fails the test if the callback did not run before ensure returned.
        return out!!
    }

    @Test
    fun aMintedCookieIsReusedWhileLiveAndARateLimitHoldsFurtherMints() {
        var arrivals = 0
        session.onArrival { arrivals++ }
        assertEquals(WebSessionOutcome.READY, ensure())
        assertEquals(1, arrivals)
        assertEquals(true, cookies.single().startsWith("web_session="))
        assertEquals(WebSessionOutcome.READY, ensure())
        // The second ensure reused the live cookie, so still only one mint was made.
        assertEquals(1, mints)

        // Past its life (an hour) the session is minted afresh, which is a new arrival.
        now += 3_600_000
        // The clock now reads 4_600_000 ms, an hour past the first mint, so the session is minted
        // again and counts as a new arrival.
        assertEquals(WebSessionOutcome.READY, ensure())
        assertEquals(2, mints)
        assertEquals(2, arrivals)

        // The server mints twice a minute at most: the third is refused and the wait holds the next.
        assertEquals(WebSessionOutcome.UNAVAILABLE, ensure(force = true))
        assertEquals(WebSessionOutcome.UNAVAILABLE, ensure(force = true))
        // The fourth call never reached the server: the refusal's wait held it, so mints stays at
        // 3.
        assertEquals(3, mints)
    }
}
