// The collections hub and a collection's page (J105, J106) in the program's own frame over the
// stand-in server: a type chip narrows the grid, a card opens its page, whose site link goes to
// the browser and whose member row opens the member's screen.
package com.talsatix.app.collections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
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
class CollectionsScreensTest {
    @Test
    fun aChipNarrowsTheHubACardOpensItsPageAndARowOpensItsMember() = runComposeUiTest {
        // Each run gets its own server, put into the origin through the port that start(0)
        // returns, and its own temporary folder; both are closed in the finally block even when an
        // assertion fails.
        val server = StubServer(Seed(File("stubs/seed")))
        // RecordingOpener keeps the paths handed to the site opener, so the website link is
        // checked by value instead of opening a browser.
        val opener = RecordingOpener()
        val app = DesktopApp(
            "http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("collections").toFile(),
            opener = opener,
        )
        try {
            // The frame is drawn in a fixed 400 by 800 dp box, and rows further down are reached
            // with performScrollTo before they are clicked.
            setContent { Box(Modifier.size(400.dp, 800.dp)) { app.Content() } }
            // The hub is reached by posting to the link queue on the UI thread via runOnIdle, not
            // by tapping through tabs.
            runOnIdle { app.graph.links.post(LinkRequest(Screen.Collections, null)) }
            // The chips show only after the hub has loaded from the server, hence the wait.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("collections.chip.audiobooks")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("collections.chip.audiobooks").performClick()
            waitForIdle()
            // Only the one book collection is left, and it is not featured.
            assertEquals(0, onAllNodesWithTag("collections.featured").fetchSemanticsNodes().size)
            assertEquals(1, onAllNodesWithTag("collections.card").fetchSemanticsNodes().size)

            onNodeWithTag("collections.card").performScrollTo().performClick()
            waitUntil(timeoutMillis = 10_000) { title() == "Long Reads" }
            // The seed gives the Long Reads page two member rows.
            assertEquals(2, onAllNodesWithTag("row").fetchSemanticsNodes().size)
            onNodeWithText("More on the website").performScrollTo().performClick()
            // The opener receives a site path, not a full URL.
            assertEquals(listOf("/collections/long-reads"), opener.opened)
            onAllNodesWithTag("row").onFirst().performClick()
            // The member's screen is detected by the top bar title changing away from the
            // collection's.
            waitUntil(timeoutMillis = 10_000) { title() != "Long Reads" }
        } finally {
            app.close()
            server.stop()
        }
    }

    /**
     * Reads the top bar title from the Text semantics of the first node tagged topbar.title,
     * joining its parts; null when no such node exists or it carries no text.
     */
    private fun ComposeUiTest.title(): String? =
        onAllNodes(hasTestTag("topbar.title")).fetchSemanticsNodes().firstOrNull()
            ?.config?.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString("")
}
