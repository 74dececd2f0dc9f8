// A podcast page's links (J39), in the program's own frame over the stand-in server: the website
// and "more on the website" go to the browser, the author opens the show's network page.
package com.talsatix.app.show

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class ShowLinksTest {
    @Test
    fun theWebsiteAndSiteLinksOpenTheBrowserAndTheAuthorOpensTheNetwork() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        // The opener is kept so the test can read the list of what the page asked to open.
        val opener = RecordingOpener()
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("links").toFile(), opener = opener)
        try {
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            runOnIdle { app.graph.links.post(LinkRequest(Screen.Show("morning-brief"), null)) }
            // The wait is for the author link, because it appears only once the page has loaded
            // from the server.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("network.link")).fetchSemanticsNodes().isNotEmpty() }

            onNodeWithText("Website").performScrollTo().performClick()
            onNodeWithText("More on the website").performScrollTo().performClick()
            // The website goes out as a full URL, while "More on the website" passes only the site
            // path; the order follows the two clicks.
            runOnIdle { assertEquals(listOf("https://example.org/morning-brief", "/podcast/morning-brief"), opener.opened) }

            onNodeWithTag("network.link").performScrollTo().performClick()
            // The network page's header appearing shows that the author opened a screen inside the
            // app, not a browser.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("network.header")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            app.close()
            // The server is stopped after the app, even if a wait fails.
            server.stop()
        }
    }
}
