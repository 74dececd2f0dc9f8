/*
 * Checks two rules of the desktop frame platform on a DesktopAppGraph built against a StubServer
 * on a free port, with an Executor that runs each task on the calling thread. One test times the
 * platform's scheduler. The other signs in through SignInReturn and FetchingBrowser, tells the
 * platform a session exists, waits for the unread count, then renders the hosted notifications
 * screen in Compose and looks for a seeded title.
 */
package com.talsatix.app.desktop

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.ui.HostedArgs
import com.talsatix.app.ui.WithKit
import com.talsatix.app.ui.YouActions
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.stubs.browser.FetchingBrowser
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.strings.DesktopOcStrings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** The desktop frame platform's rules, on the graph the start builds against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class DesktopPlatformTest {
    @TempDir
    lateinit var home: File

    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    /**
     * The callback reads graph only when a link arrives, so the receiver can be built before the
     * graph it hands links to.
     */
    private val receiver: SignInReturn = SignInReturn({ graph.auth.onLink(it) }, DesktopOcStrings.load("en")::text)
    /**
     * receiver.start() runs only on first use of graph, and its return address goes into the
     * graph; the Executor runs queued work at once on the caller.
     */
    private val graph: DesktopAppGraph by lazy { DesktopAppGraph(origin, home, Executor { it.run() }, receiver.start()) }

    @AfterEach
    fun stop() {
        receiver.stop()
        graph.close()
        server.stop()
    }

    /**
     * Polls every 20 ms on the test thread and fails with "timed out" after 10 s; no thread hop is
     * needed because the graph runs its work on the caller.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun theSchedulerRunsEachOpAfterItsDelay() {
        val ran = CountDownLatch(1)
        val at = System.nanoTime()
        // schedule() returns the scheduling function, called here with a 200 ms delay and the op.
        graph.platform.schedule()(200) { ran.countDown() }
        // Still 1 right after the call, so the op did not run at once.
        assertEquals(1L, ran.count)
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        // 200_000_000 ns is the 200 ms delay.
        assertTrue(System.nanoTime() - at >= 200_000_000)
    }

    @Test
    fun aSignedInSessionFillsTheBellAndTheHostedInbox() = runComposeUiTest {
        graph.auth.beginSignIn("Linux computer", "en") { FetchingBrowser().open(it) }
        waitFor { graph.auth.ui.session is SessionState.SignedIn }
        graph.platform.onSession(true)
        // An unread count of 5 shows the bell was filled from the signed-in account's inbox after
        // onSession(true).
        waitFor { graph.platform.unread == 5 }

        // Eight no-op actions: the screen is only rendered, never clicked.
        val actions = YouActions({}, {}, {}, {}, {}, {}, {}, {})
        val args = HostedArgs(graph.auth.ui, actions, Reachability.ONLINE, {}, {}, {}, "inbox", false)
        setContent {
            WithKit { graph.platform.Hosted(Screen.Notifications, args, Modifier) }
        }
        // assertExists throws until the node appears, so runCatching turns it into the Boolean
        // that waitUntil polls.
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithText("New episode of Morning Brief").assertExists() }.isSuccess }
    }
}
