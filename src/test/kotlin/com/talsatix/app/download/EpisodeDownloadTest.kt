// Downloading an episode from its page (J60) in the program's own frame over the stand-in server,
// and the mobile-data question (J61): the desktop takes its network as unmetered, so the download
// starts at once with no question; once done the button removes it again.
package com.talsatix.app.download

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/**
 * Opens an episode page in the full app over its own StubServer and temporary folder. It downloads
 * the episode with one click and then removes it again.
 */
@OptIn(ExperimentalTestApi::class)
class EpisodeDownloadTest {
    /**
     * A presence check for any matcher that does not throw when nothing matches.
     */
    private fun ComposeUiTest.shows(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theDownloadStartsWithoutAskingAndItsButtonThenRemovesIt() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("download").toFile(), opener = RecordingOpener())
        try {
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            // Inside runOnIdle, the link is posted once composition has settled. The page opened
            // is episode morning-brief-2 of morning-brief.
            runOnIdle { app.graph.links.post(LinkRequest(Screen.Episode("morning-brief", "morning-brief-2"), null)) }
            // The content description tells the button's two states apart: Download before the
            // episode is on disk, Remove download after.
            val add = hasContentDescription("Download")
            val remove = hasContentDescription("Remove download")
            waitUntil(timeoutMillis = 10_000) { shows(add) }

            onNode(add).performScrollTo().performClick()
            // No mobile-data question is pending right after the click.
            assertNull(ManualDownloadAsk.pending)
            // Waits for the remove button and for a single finished row together.
            waitUntil(timeoutMillis = 10_000) { shows(remove) && app.graph.store.downloads(AccountId.DEVICE).singleOrNull()?.state == DownloadState.DONE }
            assertFalse(shows(hasText("Download on mobile data?")))
            val row = app.graph.store.downloads(AccountId.DEVICE).single()
            // Comparing a pair checks the id and the state in one assertion.
            assertEquals("episode:p1e2" to DownloadState.DONE, row.item.id to row.state)
            assertTrue(File(row.file!!).isFile)

            // Clicking remove should bring the Download button back.
            onNode(remove).performScrollTo().performClick()
            waitUntil(timeoutMillis = 5_000) { shows(add) }
            // Both the store row and the file on disk are gone.
            assertTrue(app.graph.store.downloads(AccountId.DEVICE).isEmpty())
            assertFalse(File(row.file!!).exists())
        } finally {
            app.close()
            server.stop()
        }
    }
}
