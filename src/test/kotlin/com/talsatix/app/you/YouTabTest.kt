// The You tab's library card (J119) in the program's own frame: it counts what the library holds
// and a tap on it opens the Library tab.
package com.talsatix.app.you

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class YouTabTest {
    /**
     * True when at least one node carries this content description; fetching the node list returns
     * empty instead of throwing, so it can be polled inside waitUntil.
     */
    private fun ComposeUiTest.shows(tile: String) = onAllNodes(hasContentDescription(tile)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theLibraryCardCountsTheLibraryAndOpensIt() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        // The stub server listens on a free port, and the app stores its data in a new temporary
        // directory, so nothing from an earlier run is read.
        val app = DesktopApp(
            "http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("you").toFile(),
            opener = RecordingOpener(),
        )
        try {
            val library = app.graph.library
            // Two shows are subscribed and no book is added, so the card should count two podcasts
            // and zero audiobooks.
            library.toggle(LibraryList.SUBSCRIPTION, entityRecordOf(RecordKind.SHOW, "p1", "morning-brief", "Morning Brief", null, null), "morning-brief", on = true)
            library.toggle(LibraryList.SUBSCRIPTION, entityRecordOf(RecordKind.SHOW, "p2", "jazz-notes", "Jazz Notes", null, null), "jazz-notes", on = true)
            // The box is fixed at 400 by 900 dp, so the card can lie below the visible area.
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            onNodeWithTag("tab.you").performClick()
            // The count may not be on screen in the first frame, so the test polls for up to five
            // seconds.
            waitUntil(timeoutMillis = 5_000) { shows("Podcasts: 2") }
            assertTrue(shows("Audiobooks: 0"))
            // Scrolls the card into view before tapping, because a click on a node outside the box
            // would not reach it.
            onNode(hasContentDescription("Podcasts: 2")).performScrollTo().performClick()
            // The Library tab has opened once its "more" tag is in the tree.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("library.tab.more")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Closes the app before stopping the server, so the app does not talk to a stopped
            // server while it shuts down.
            app.close()
            server.stop()
        }
    }
}
