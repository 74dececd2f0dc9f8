package com.talsatix.app.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.link.LinkRequest
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.browser.FetchingBrowser
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.platform.SiteOpener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The program as the start builds it, against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @TempDir
    lateinit var home: File

    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val browser = FetchingBrowser()
    private val opener = object : SiteOpener {
        override fun open(path: String) = browser.open(origin + path)
        override fun openUrl(url: String, external: Boolean) = browser.open(url)
    }
    private val app by lazy { DesktopApp(origin, home, opener = opener).also { it.start() } }

    @AfterEach
    fun stop() {
        app.close()
        server.stop()
    }

    @Test
    fun homeShowsTheServersStationsAndSignInReachesTheYouTab() = runComposeUiTest {
        setContent { app.Content() }
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Berlin Pop", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Sign in from the You tab's action: the page returns through the loopback receiver.
        app.actions.signIn()
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedIn }
        assertEquals(AccountId("acct-test-listener"), app.graph.playbackAccount())
        app.graph.links.post(LinkRequest(Screen.Root(Tab.YOU), 0))
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Test Listener", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        app.actions.signOut()
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedOut }
        assertEquals(AccountId.DEVICE, app.graph.playbackAccount())
    }
}
