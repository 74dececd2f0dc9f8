/*
 * Runs the device sign-in session end to end against the stub server. The session's begin returns
 * an authorize address. The test follows it like a browser and reads the code and state from the
 * redirect, and complete turns them into a signed-in account kept in a LocalStore under a
 * temporary directory. A second session over the same store stands for the app after a restart.
 * The transport is a small HttpClient wrapper that adds the current session's bearer token to
 * authenticated requests and can be switched offline. The unsent count and the clock are fields
 * the tests change to drive sign-out confirmation and flow expiry.
 */
package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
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

class DeviceSessionTest {
    /**
     * A new directory for each test, so every test starts with an empty store.
     */
    @TempDir
    lateinit var dir: File

    private val seed = Seed(File("stubs/seed"))
    private val server = StubServer(seed)
    private val port = server.start(0)
    private val origin = "http://127.0.0.1:$port"
    /**
     * Redirects are not followed, so approve can read the 302 and its Location header itself.
     */
    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
    private var offline = false
    /**
     * Read by the session through a lambda, so a change here is seen on the next sign-out.
     */
    private var unsent = 0L
    /**
     * Set by newSession; the transport asks the latest session for tokens.
     */
    private lateinit var session: DeviceSession

    // The plain transport the session talks through; offline answers Unreachable.
    private val transport = SyncTransport { r: SyncRequest ->
        if (offline) return@SyncTransport SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
        val b = HttpRequest.newBuilder(URI(origin + r.path))
        // Only authenticated requests get a token, and only when the session holds one for the
        // request's account.
        if (r.authenticated) r.who?.let { session.token(it) }?.let { b.header("Authorization", "Bearer $it") }
        b.method(r.method, r.body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        val a = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        // Takes the status and body from the real response and always reports a JSON content type.
        SyncAnswer.Http(a.statusCode(), "application/json", null, null, a.body())
    }

    /**
     * Each call replaces session; the return address on port 1 is never contacted, because approve
     * reads the redirect without following it.
     */
    private fun newSession(nowMs: () -> Long = System::currentTimeMillis) =
        DeviceSession(LocalStore(dir), transport, origin, "http://127.0.0.1:1/return", { unsent }, nowMs)
            .also { session = it }

    // What the browser does with the sign-in page: follow it to the return address.
    private fun approve(url: String): Map<String, String> {
        val answer = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(302, answer.statusCode())
        // Splits the raw query on "&" and decodes only the values.
        return URI(answer.headers().firstValue("Location").get()).rawQuery.split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
    }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun signInRoundTripThenTheSilentCheckAfterARestart() {
        val s = newSession()
        // The address begin returns is non-null here, and a flow stays pending from begin until
        // complete.
        val back = approve(s.begin("Desk", "de")!!)
        assertTrue(s.flowPending())
        val result = s.complete(back["code"], back["state"])
        assertTrue(result is SignInResult.SignedIn)
        assertFalse(s.flowPending())
        // A second session over the same store is the app after a restart.
        val restarted = newSession()
        val state = restarted.state() as SessionState.SignedIn
        assertEquals("Test Listener", state.account.displayName)
        // The restored session finds its stored token still valid.
        assertEquals(CheckResult.Ok, restarted.check())
        // A rename on the server is what the next check answers.
        transport.exchange(SyncRequest(state.account.account, "PATCH", "/api/v2/user/profile", null, null, true, body = """{"name":"AnaWeber"}"""))
        restarted.check()
        assertEquals("AnaWeber", (restarted.state() as SessionState.SignedIn).account.displayName)
    }

    @Test
    fun aCancelledOrExpiredSignInDoesNotSignIn() {
        val s = newSession()
        val back = approve(s.begin("Desk", null)!!)
        // Cancelling drops the flow, so a code that arrives later gives Dropped.
        s.cancel()
        assertEquals(SignInResult.Dropped, s.complete(back["code"], back["state"]))
        var now = System.currentTimeMillis()
        // This session reads its clock from now, so the test can move time forward.
        val late = newSession { now }
        val again = approve(late.begin("Desk", null)!!)
        // A state that does not match the flow gives Dropped.
        assertEquals(SignInResult.Dropped, late.complete(again["code"], "other-state"))
        // Eleven minutes later, the real code and state fail with the sign-in-again message, and
        // the session stays signed out.
        now += 11 * 60_000
        assertEquals(SignInResult.Failed("auth:appConnect.signInAgain"), late.complete(again["code"], again["state"]))
        assertTrue(late.state() is SessionState.SignedOut)
    }

    @Test
    fun signOutAsksAboutUnsentDataAndQueuesTheRevokeWhileOffline() {
        val s = newSession()
        val back = approve(s.begin("Desk", null)!!)
        val account = (s.complete(back["code"], back["state"]) as SignInResult.SignedIn).account.account
        val token = s.token(account)!!
        unsent = 3
        // With three unsent items, an unforced sign-out returns NeedsConfirm carrying that count.
        assertEquals(SignOutResult.NeedsConfirm(3), s.signOut(false))
        offline = true
        // A forced sign-out while offline still signs out locally; the revoke is queued, and the
        // server still knows the token.
        assertEquals(SignOutResult.Done, s.signOut(true))
        assertEquals(SessionState.SignedOut(SignedOutReason.SIGNED_OUT), s.state())
        assertTrue(s.hasPendingRevoke())
        assertTrue(seed.tokens.containsKey(token))
        // Flushing while offline keeps the revoke queued; once online, the flush clears the queue
        // and the server forgets the token.
        s.flushPendingRevoke()
        assertTrue(s.hasPendingRevoke())
        offline = false
        s.flushPendingRevoke()
        assertFalse(s.hasPendingRevoke())
        assertFalse(seed.tokens.containsKey(token))
    }

    @Test
    fun aTokenRevokedOnTheServerSignsTheDeviceOutOnTheCheck() {
        val s = newSession()
        val back = approve(s.begin("Desk", null)!!)
        val account = (s.complete(back["code"], back["state"]) as SignInResult.SignedIn).account.account
        // Removing the token from the seed stands for a revoke on the server, so the next check
        // answers Revoked.
        seed.tokens.remove(s.token(account))
        assertEquals(CheckResult.Revoked, s.check())
        assertEquals(SessionState.SignedOut(SignedOutReason.REVOKED), s.state())
    }

    @Test
    fun anotherAccountThanTheLastOneWaitsForConfirmation() {
        // Stores an earlier account under auth.previous, so the sign-in that follows is for a
        // different account and needs confirmation.
        LocalStore(dir).putSetting(
            AccountId.DEVICE, "auth.previous",
            """{"id":"acct-other","display_name":"Other","username":"other","image":null,"device_name":"Desk"}""", false,
        )
        val fresh = newSession()
        val back = approve(fresh.begin("Desk", null)!!)
        val ask = fresh.complete(back["code"], back["state"]) as SignInResult.NeedsConfirm
        assertEquals("Other", ask.previous.displayName)
        // Declining the other account leaves the session signed out.
        assertEquals(SignInResult.Declined, fresh.confirmOtherAccount(false))
        assertTrue(fresh.state() is SessionState.SignedOut)
    }
}
