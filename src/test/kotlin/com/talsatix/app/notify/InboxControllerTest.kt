/*
 * Checks InboxController against the stub server for a seeded account: paging, read marks and link
 * handling. Every controller made by inbox() talks to the server through HttpSyncTransport with
 * the same token, so a second controller sees only what the server kept. The link test calls the
 * open function with a SiteOpener that accepts everything, a LinkInbox and a push callback, and
 * checks where each target ends up.
 */
package com.talsatix.app.notify

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.link.LinkInbox
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.notify.inboxTarget
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.platform.SiteOpener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.Executor

class InboxControllerTest {
    private val seed = Seed(File("stubs/seed"))
    private val server = StubServer(seed)
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val who = AccountId("acct-inbox-test")
    private val token = seed.issueToken(who.value)
    private val direct = Executor { it.run() }

    /**
     * Makes a new controller each time, sharing no state with earlier ones, only the account, the
     * token and the server.
     */
    private fun inbox() = InboxController({ who }, HttpSyncTransport(origin, { token }), direct, direct)

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun pagesInThenMarksReadAndTheServerKeepsIt() {
        val inbox = inbox()
        inbox.open()
        assertEquals(InboxPhase.READY, inbox.phase)
        // The first page holds 2 items, while unread counts 5 across the whole inbox, not just the
        // loaded items.
        assertEquals(listOf("n1", "n2"), inbox.items.map { it.id })
        assertEquals(5, inbox.unread)
        inbox.more()
        inbox.more()
        // After two more() calls all 5 items are loaded in order, and hasMore is false.
        assertEquals(listOf("n1", "n2", "n3", "n4", "n5"), inbox.items.map { it.id })
        assertFalse(inbox.hasMore)

        // Unread drops 5 to 4 for one item, then to 0 for all, with no failed request along the
        // way.
        inbox.markRead("n2")
        assertEquals(4, inbox.unread)
        inbox.markAllRead()
        assertEquals(0, inbox.unread)
        assertEquals(0, inbox.failures)

        // A new controller reads the marks back from the server.
        val again = inbox()
        again.open()
        assertEquals(0, again.unread)
        assertTrue(again.items.all { it.read })
    }

    @Test
    fun anItemOpensItsScreenAsAnAppLinkAndABlockedLinkCountsAsAFailure() {
        val inbox = inbox()
        val links = LinkInbox()
        val pushed = mutableListOf<Screen>()
        // Reports success for every path and URL, so any failure counted below comes from the link
        // handling itself.
        val opener = object : SiteOpener {
            override fun open(path: String) = true
            override fun openUrl(url: String, external: Boolean) = true
        }
        // An in-app path becomes a pending LinkRequest for Screen.Show. An outside URL adds one
        // failure and pushes no screen.
        open(inboxTarget("/podcast/morning-brief"), opener, links, { pushed += it }, inbox)
        assertTrue(links.pending?.screen is Screen.Show)
        open(inboxTarget("http://elsewhere.example/x"), opener, links, { pushed += it }, inbox)
        assertEquals(1, inbox.failures)
        assertTrue(pushed.isEmpty())
    }
}
