/*
 * Checks HttpSyncTransport against a StubServer serving one echo route, and
 * DesktopConnectionMonitor fed by what the transport sees. Each exchange gives either
 * SyncAnswer.Http, with status, body and etag, or SyncAnswer.Unreachable with a reason. The tests
 * cover a refused port, a silent one, the request as the server receives it, etag revalidation,
 * and the monitor going down and coming back online.
 */
package com.talsatix.app.desktop

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.ConnectionState
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.UnreachableReason
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubAnswer
import com.talsatix.stubs.server.StubRoutes
import com.talsatix.stubs.server.StubServer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class HttpSyncTransportTest {
    @TempDir
    lateinit var dir: File

    /**
     * Null until start runs, since some tests start no server.
     */
    private var server: StubServer? = null

    /** Echoes what arrived: method, path, query, body and the bearer token's account. */
    private val echo = StubRoutes { req, _ ->
        StubAnswer.json(
            buildJsonObject {
                put("method", JsonPrimitive(req.method))
                put("path", JsonPrimitive(req.path))
                // The q value arrives decoded, so the expected "a b&c" shows the space and
                // ampersand survived the query encoding.
                put("q", JsonPrimitive(req.query["q"]))
                put("body", JsonPrimitive(req.text))
                // The account the server found from the bearer token, null when none was sent.
                put("account", JsonPrimitive(req.account))
            },
        )
    }

    private fun start(port: Int = 0): Pair<StubServer, Int> {
        val s = StubServer(Seed(dir), listOf(echo))
        server = s
        return s to s.start(port)
    }

    @AfterEach
    fun stop() {
        server?.stop()
    }

    /**
     * The q value holds a space and an ampersand, both of which need encoding in a query.
     */
    private fun get(etag: String? = null, path: String = "/api/x") =
        SyncRequest(null, "GET", path, mapOf("q" to "a b&c"), etag, false)

    /**
     * Binds port 0 for a free port and closes it at once, so nothing listens there afterwards.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun noAnswerIsUnreachableWithItsReason() {
        val refused = HttpSyncTransport("http://127.0.0.1:${freePort()}").exchange(get())
        assertEquals(UnreachableReason.CONNECTION, (refused as SyncAnswer.Unreachable).reason)
        // A listening socket that never answers: the connection is made but no reply comes, so the
        // 300 ms timeout gives TIMEOUT.
        ServerSocket(0).use { silent ->
            val late = HttpSyncTransport("http://127.0.0.1:${silent.localPort}", timeoutMs = 300).exchange(get())
            assertEquals(UnreachableReason.TIMEOUT, (late as SyncAnswer.Unreachable).reason)
        }
    }

    @Test
    fun theRequestArrivesWholeWithTheAccountsToken() {
        val (s, port) = start()
        val token = s.seed.issueToken("alice")
        // The origin ends in a slash yet the server still sees /api/rate; the token lookup answers
        // only for alice.
        val transport = HttpSyncTransport("http://127.0.0.1:$port/", token = { if (it.value == "alice") token else null })
        val post = SyncRequest(AccountId("alice"), "POST", "/api/rate", mapOf("q" to "a b&c"), null, true, body = "{\"up\":1}")
        val body = (transport.exchange(post) as SyncAnswer.Http).body
        assertEquals(
            "{\"method\":\"POST\",\"path\":\"/api/rate\",\"q\":\"a b&c\",\"body\":\"{\\\"up\\\":1}\",\"account\":\"alice\"}",
            body,
        )
        // With the sixth argument false no token is sent, so the server sees a null account.
        val unsigned = SyncRequest(AccountId("alice"), "POST", "/api/rate", null, null, false, body = "")
        val anonymous = (transport.exchange(unsigned) as SyncAnswer.Http).body
        assertTrue(anonymous.contains("\"account\":null"), anonymous)
    }

    @Test
    fun aHeldEtagThatStillMatchesAnswers304() {
        val (_, port) = start()
        val transport = HttpSyncTransport("http://127.0.0.1:$port")
        val first = transport.exchange(get()) as SyncAnswer.Http
        assertEquals(200, first.status)
        val etag = requireNotNull(first.etag)
        // Sending the etag back gets 304; a different one gets 200.
        assertEquals(304, (transport.exchange(get(etag)) as SyncAnswer.Http).status)
        assertEquals(200, (transport.exchange(get("\"other\"")) as SyncAnswer.Http).status)
    }

    @Test
    fun theMonitorGoesDownAndProbesBackOnline() {
        val port = freePort()
        val states = LinkedBlockingQueue<ConnectionState>()
        lateinit var monitor: DesktopConnectionMonitor
        // The transport reports each answer to the monitor through seen; monitor is lateinit
        // because the two refer to each other.
        val transport = HttpSyncTransport("http://127.0.0.1:$port", seen = { monitor.saw(it) })
        // The probe asks for / and retryMs = 50 keeps the wait between probes short.
        monitor = DesktopConnectionMonitor(probe = { transport.exchange(get(path = "/")) }, retryMs = 50)
        monitor.addListener { states.put(it) }

        transport.exchange(get())
        assertEquals(Reachability.DOWN, monitor.state.reachability)
        assertEquals(Reachability.DOWN, states.poll(1, TimeUnit.SECONDS)?.reachability)
        // Starting the server on that same port lets the next probe reach it.
        start(port)
        assertEquals(Reachability.ONLINE, states.poll(5, TimeUnit.SECONDS)?.reachability)
    }
}
