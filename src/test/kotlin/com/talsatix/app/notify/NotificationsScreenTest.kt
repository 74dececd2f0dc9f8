/*
 * Renders NotificationsScreen for a seeded account and checks it against the stub server. The
 * screen shows its controls and row n1 with an options menu. Tapping the row's title marks n1 read
 * and posts its screen as a pending link. The menu then disappears because the item is read. The
 * InboxController uses inline executors, so a tap's request has finished by the next waitForIdle.
 */
package com.talsatix.app.notify

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.link.LinkInbox
import com.talsatix.app.ui.WithKit
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.Executor

@OptIn(ExperimentalTestApi::class)
class NotificationsScreenTest {
    @Test
    fun tappingAnUnreadItemMarksItReadAndOpensItsScreen() = runComposeUiTest {
        val seed = Seed(File("stubs/seed"))
        val server = StubServer(seed)
        val origin = "http://127.0.0.1:${server.start(0)}"
        val who = AccountId("acct-inbox-screen")
        val token = seed.issueToken(who.value)
        val direct = Executor { it.run() }
        val inbox = InboxController({ who }, HttpSyncTransport(origin, { token }), direct, direct)
        val links = LinkInbox()
        try {
            setContent {
                WithKit {
                    // The screen is shown as online, and its three callbacks are empty lambdas.
                    NotificationsScreen(inbox, links, Reachability.ONLINE, {}, {}, {})
                }
            }
            onNodeWithText("Mark all as read").assertExists()
            onNodeWithTag("inbox.more").assertExists()
            onNodeWithTag("inbox.row.n1").assertExists()
            // Matches the options button only when it sits inside row n1, not in any other row.
            val n1Menu = hasContentDescription("Notification options").and(hasAnyAncestor(hasTestTag("inbox.row.n1")))
            onNode(n1Menu).assertExists()
            onNodeWithText("New episode of Morning Brief").performClick()
            waitForIdle()
            // Unread falls from the seeded 5 to 4, and the tap leaves Screen.Show("morning-brief")
            // waiting in the link inbox.
            assertEquals(4, inbox.unread)
            assertEquals(Screen.Show("morning-brief"), links.pending?.screen)
            // Marking read is the menu's one action: a read item offers no menu.
            onNode(n1Menu).assertDoesNotExist()
        } finally {
            // Stops the server even if an assertion failed.
            server.stop()
        }
    }
}
