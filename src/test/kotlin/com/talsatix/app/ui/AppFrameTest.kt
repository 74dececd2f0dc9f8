package com.talsatix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/** The frame's jobs through AppFrame, with the program's own graph over the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class AppFrameTest {
    private fun withApp(width: Dp, block: ComposeUiTest.(DesktopApp) -> Unit) = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val port = server.start(0)
        val app = DesktopApp("http://127.0.0.1:$port", Files.createTempDirectory("frame").toFile(), opener = RecordingOpener())
        try {
            setContent { Box(Modifier.size(width, 800.dp)) { app.Content() } }
            waitForIdle()
            block(app)
        } finally {
            app.close()
            server.stop()
        }
    }

    private fun ComposeUiTest.shows(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tabBarTopBarMoreSheetAndBackOnAPhoneWindow() = withApp(400.dp) { app ->
        // Opens on Home with the tab bar; the search tab hides the bar's own search button.
        assertTrue(shows("topbar.search"))
        onNodeWithTag("tab.search").performClick()
        waitForIdle()
        assertFalse(shows("topbar.search"))
        // More opens its sheet; a row closes it and pushes its screen, which back pops.
        onNodeWithTag("tab.more").performClick()
        waitForIdle()
        onNodeWithTag("more.charts").performScrollTo().performClick()
        waitForIdle()
        assertFalse(shows("more.charts"))
        assertTrue(shows("topbar.back"))
        assertTrue(app.back.back())
        waitForIdle()
        assertFalse(shows("topbar.back"))
    }

    @Test
    fun aWideWindowGetsTheRailAndItsMoreCell() = withApp(1200.dp) { _ ->
        assertTrue(shows("frame.rail"))
        onNodeWithTag("tab.more").performClick()
        waitForIdle()
        assertTrue(shows("more.charts"))
    }

    @Test
    fun anAppLinkOpensItsScreen() = withApp(400.dp) { app ->
        runOnIdle { app.graph.links.post(LinkRequest(Screen.Charts, null)) }
        waitForIdle()
        assertTrue(shows("topbar.back"))
    }

    @Test
    fun aStationLinkRevealsThePlayerLayerAndBackClosesIt() = withApp(400.dp) { app ->
        runOnIdle { app.graph.links.post(LinkRequest(Screen.PlayStation("berlin-pop"), null)) }
        waitUntil(timeoutMillis = 10_000) { shows("np.close") }
        assertTrue(app.back.back())
        waitUntil(timeoutMillis = 5_000) { !shows("np.close") }
    }

    @Test
    fun theSurfTakeoverHidesTheFrameUntilBack() = withApp(400.dp) { app ->
        runOnIdle { app.graph.links.post(LinkRequest(Screen.Surf, null)) }
        waitForIdle()
        assertFalse(shows("tab.more"))
        assertTrue(app.back.back())
        waitForIdle()
        assertTrue(shows("tab.more"))
    }

    @Test
    fun theYouTabOffersSignInWhenSignedOut() = withApp(400.dp) { app ->
        // The launch work checks the session; with no stored sign-in it ends signed out.
        app.start()
        onNodeWithTag("tab.you").performClick()
        waitUntil(timeoutMillis = 5_000) { shows("join.signin") }
        assertFalse(shows("you.devices"))
    }
}
