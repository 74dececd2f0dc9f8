/*
 * Runs the desktop sign-in round trip: AuthController starts the flow, FetchingBrowser follows the
 * server's pages, and SignInReturn, listening at returnUrl, passes each returned code and state to
 * the current controller's onLink. DeviceSession keeps its state in a LocalStore under the temp
 * folder, so a second session over the same folder models a restart. Both controller executors run
 * work at once on the caller, so the only wait is for the browser's final page on a queue.
 */
package com.talsatix.app.desktop

import com.talsatix.shared.auth.DeviceSession
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.store.LocalStore
import com.talsatix.stubs.browser.FetchingBrowser
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.auth.AuthController
import com.talsatix.ui.auth.ReturnLink
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The sign-in round trip through the stand-in sign-in page, the stand-in browser and the return listener. */
class SignInReturnTest {
    @TempDir
    lateinit var dir: File

    private val seed = Seed(File("stubs/seed"))
    private val server = StubServer(seed)
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val strings = DesktopOcStrings.load("en")
    /**
     * Each page the browser ends on, with its HTTP status, for the tests to await.
     */
    private val pages = LinkedBlockingQueue<Pair<String, Int>>()
    private val browser = FetchingBrowser { url, status -> pages.put(url to status) }
    private val now = Executor { it.run() }
    private var auth: AuthController? = null
    /**
     * auth is set by controller(), so a link goes to the most recently made controller.
     */
    private val receiver = SignInReturn({ link -> auth!!.onLink(link) }, strings::text)
    private val returnUrl = receiver.start()

    @AfterEach
    fun stop() {
        receiver.stop()
        server.stop()
    }

    private fun session(): DeviceSession {
        var ref: DeviceSession? = null
        // The token lookup reads the session through ref, filled once the session exists, because
        // each needs the other.
        val transport = HttpSyncTransport(origin, token = { ref?.token(it) })
        return DeviceSession(LocalStore(File(dir, "store")), transport, origin, returnUrl).also { ref = it }
    }

    /**
     * Each new controller replaces auth, so returns reach it.
     */
    private fun controller(session: DeviceSession) = AuthController(session, now, now, { "-" }, {}).also { auth = it }

    private fun signedInName(a: AuthController) = (a.ui.session as? SessionState.SignedIn)?.account?.displayName

    @Test
    fun signInRoundTripKeepsTheSessionAcrossARestartAndSignsOut() {
        val a = controller(session())
        a.beginSignIn("Linux computer", "en") { url -> browser.open(url) }
        assertTrue(a.ui.flowPending)
        val (page, status) = pages.poll(10, TimeUnit.SECONDS)!!
        // The browser ended on the program's own return page.
        assertTrue(page.startsWith(returnUrl), page)
        assertEquals(200, status)
        // "Test Listener" is the display name the seed gives the signed-in account.
        assertEquals("Test Listener", signedInName(a))
        assertFalse(a.ui.flowPending)

        // A restart: a new session over the same store is still signed in, and the silent check passes.
        val again = controller(session())
        again.refresh()
        assertEquals("Test Listener", signedInName(again))
        assertEquals(null, again.ui.message)

        again.signOut(false)
        assertTrue(again.ui.session is SessionState.SignedOut)
        // The server revoked the device token.
        assertTrue(seed.tokens.isEmpty())
    }

    @Test
    fun aCancelledSignInIgnoresTheLateReturn() {
        val a = controller(session())
        var opened: String? = null
        // Returns true without visiting the URL, so the flow stays open until cancelled and the
        // URL is kept for later.
        a.beginSignIn("Linux computer", "en") { url -> opened = url; true }
        a.cancelSignIn()
        assertFalse(a.ui.flowPending)
        // The page still sends code and state back; the receiver hands them on, the session drops them.
        browser.open(opened!!)
        val (page, _) = pages.poll(10, TimeUnit.SECONDS)!!
        assertTrue(page.startsWith(returnUrl))
        assertTrue(a.ui.session !is SessionState.SignedIn)
    }

    @Test
    fun theReturnPageSaysHowTheSignInWent() {
        val links = ArrayList<ReturnLink>()
        val r = SignInReturn({ links += it }, strings::text)
        val url = r.start()
        val http = HttpClient.newHttpClient()
        // Fetches the return address with the given query and returns the page text.
        fun get(q: String) = http.send(HttpRequest.newBuilder(URI("$url?$q")).build(), HttpResponse.BodyHandlers.ofString()).body()
        try {
            assertTrue(get("code=c1&state=s1").contains(strings.text(OcStr.desktop_sign_in_return_done)))
            assertTrue(get("error=access_denied&state=s2").contains(strings.text(OcStr.desktop_sign_in_return_cancelled)))
            // A code with no state gets the failed page.
            assertTrue(get("code=c3").contains(strings.text(OcStr.desktop_sign_in_return_failed)))
        } finally {
            r.stop()
        }
        // Returns with a state reach the app (a declined one without a code); one without a state does not.
        assertEquals(listOf("c1" to "s1", null to "s2"), links.map { it.code to it.state })
        // Every return came through the link path.
        assertTrue(links.all { it.via == ReturnLink.VIA_LINK })
    }
}
