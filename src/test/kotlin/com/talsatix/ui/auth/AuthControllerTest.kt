/*
 * Runs the desktop sign-in through AuthController against a local StubServer. A refresh while
 * signed out comes first, then beginSignIn yields a browser URL. The test fetches that URL itself,
 * reads code and state from the redirect, and passes them to onLink. Each step appends a state
 * line through the log lambda, and the test checks those lines, including that the code never
 * appears in them.
 */
package com.talsatix.ui.auth

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.auth.DeviceSession
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.store.LocalStore
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.Executor

class AuthControllerTest {
    @TempDir
    lateinit var dir: File

    private val server = StubServer(Seed(File("stubs/seed")))
    /**
     * JUnit creates a new instance per test, so each test gets its own started server, and stop()
     * shuts it down afterwards.
     */
    private val origin = "http://127.0.0.1:${server.start(0)}"
    /**
     * Redirects are not followed, so the Location header of the answer can be read.
     */
    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
    private lateinit var session: DeviceSession
    /**
     * The token is read from the session only when a request is made, and session is assigned in
     * the test before that.
     */
    private val transport = HttpSyncTransport(origin, { session.token(it) })
    /**
     * Tasks run on the calling thread, so the UI state is settled by the time each call returns.
     */
    private val direct = Executor { it.run() }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun eachStepLogsTheSignInStateLineAndTheUiFollowsTheSession() {
        session = DeviceSession(LocalStore(dir), transport, origin, "http://127.0.0.1:1/return")
        val lines = mutableListOf<String>()
        val auth = AuthController(session, direct, direct, { "200" }, { lines += it })
        auth.refresh()
        assertTrue(auth.ui.session is SessionState.SignedOut)
        assertEquals("state=SIGNED_OUT reason=- http=200 error=- return=- plaintext=false", lines.last())

        var signInUrl: String? = null
        // The opener lambda keeps the URL and returns true, as if a browser had opened it.
        auth.beginSignIn("Test desktop", "en") { signInUrl = it; true }
        assertTrue(auth.ui.flowPending)
        // What the browser does: the stand-in page approves and sends code and state back.
        val page = http.send(HttpRequest.newBuilder(URI(signInUrl!!)).build(), HttpResponse.BodyHandlers.ofString())
        // The query of the redirect target becomes a map of decoded values.
        val back = URI(page.headers().firstValue("Location").get()).rawQuery.split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        // VIA_LINK shows in the log as return=link.
        auth.onLink(ReturnLink(back["code"], back["state"], ReturnLink.VIA_LINK))
        assertTrue(auth.ui.session is SessionState.SignedIn)
        assertFalse(auth.ui.busy)
        assertFalse(auth.ui.flowPending)
        assertEquals("state=SIGNED_IN reason=- http=200 error=- return=link plaintext=false", lines.last())
        // The one-time code never appears in any logged line.
        assertFalse(lines.any { back["code"]!! in it })
    }
}
