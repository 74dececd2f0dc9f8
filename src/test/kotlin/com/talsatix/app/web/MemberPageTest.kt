// Site pages in the app (J140) through MemberPage over a real AppWebSession against the stand-in
// server: a member's page waits for the minted session, a guest's loads at once and asks for
// sign-in, and a member's sign-in ask re-mints and reloads once a minute, else says unavailable.
package com.talsatix.app.web

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.stubs.server.WebRoutes
import java.io.File
import java.util.concurrent.Executor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each page gets a new AppWebSession, but all share one transport, clock and recording jar. The
 * actions append to done, so the list gives the order of loads, sheets and sign-in starts.
 */
class MemberPageTest {
    private val server = StubServer(Seed(File("stubs/seed")), listOf(WebRoutes))
    private val token = server.seed.issueToken("acct-1")
    private val transport = HttpSyncTransport("http://127.0.0.1:${server.start(0)}", { token })
    private val direct = Executor { it.run() }
    private var now = 1_000_000L
    private val cookies = mutableListOf<String>()
    private val jar = object : WebJar {
        override fun set(cookie: String, done: (Boolean) -> Unit) { cookies += cookie; done(true) }
        override fun dropSession() = Unit
        override fun clearAll() { cookies.clear() }
    }
    private val done = mutableListOf<String>()
    private val actions = object : MemberPageActions {
        // current returns the URL of the last load entry, or null before anything has loaded.
        override fun current(): String? = done.lastOrNull { it.startsWith("load ") }?.removePrefix("load ")
        override fun load(url: String) { done += "load $url" }
        override fun showUnavailableSheet() { done += "sheet" }
        override fun openInBrowser(url: String) { done += "browser $url" }
        override fun startSignIn() { done += "signin" }
    }

    @AfterEach
    fun stop() = server.stop()

    private fun page(signedIn: Boolean): MemberPage {
        val session = AppWebSession(transport, { AccountId("acct-1") }, direct, direct, { now }, jar, { _, _ -> {} }) { }
        // SignInGuard reads the same clock, so moving now also moves the guard's minute; signedIn
        // fixes whether the page treats the user as a member.
        return MemberPage(session, { _, _ -> {} }, { signedIn }, SignInGuard { now }, actions) { }
    }

    @Test
    fun aMembersPageLoadsWithTheSessionAndASignInAskReloadsOnceAMinute() {
        val page = page(signedIn = true)
        page.open("https://site.example/community")
        assertEquals(listOf("load https://site.example/community"), done)
        // Opening a member's page minted a session first, so exactly one web_session cookie was
        // set.
        assertTrue(cookies.single().startsWith("web_session="))

        // The first sign-in ask mints a second cookie and reloads the same URL.
        page.signInAsked()
        assertEquals("load https://site.example/community", done.last())
        assertEquals(2, cookies.size)
        // One second later is still within the minute, so the next ask shows the unavailable sheet
        // instead of re-minting.
        now += 1_000
        page.signInAsked()
        assertEquals("sheet", done.last())
    }

    @Test
    fun aGuestsPageLoadsAtOnceAndItsSignInAskStartsTheFlow() {
        val page = page(signedIn = false)
        page.open("https://site.example/blog")
        page.signInAsked()
        assertEquals(listOf("load https://site.example/blog", "signin"), done)
        // A guest's page never mints a session, so the jar stays empty.
        assertTrue(cookies.isEmpty())
    }
}
