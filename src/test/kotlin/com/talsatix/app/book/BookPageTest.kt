// A book's page in the program's own frame over the stand-in server: Play resumes at the saved
// chapter (J46), and the download button fetches every chapter, then offers to remove them (J62).
package com.talsatix.app.book

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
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
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class BookPageTest {
    /**
     * The server and home are created per instance. home is a plain temp directory, so a test can
     * write into it before the app is built.
     */
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val home = Files.createTempDirectory("book").toFile()

    /**
     * The app is built on home inside this call, so anything written to home's store beforehand is
     * there when it starts. The finally closes the app and stops the server even when the block
     * fails.
     */
    private fun onBookPage(block: ComposeUiTest.(DesktopApp) -> Unit) {
        val app = DesktopApp(origin, home, opener = RecordingOpener())
        try {
            runComposeUiTest {
                setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
                // The book link is posted once composition is idle, and the block then starts from
                // the book page.
                runOnIdle { app.graph.links.post(LinkRequest(Screen.Book("the-quiet-harbour"), null)) }
                block(app)
            }
        } finally {
            app.close()
            server.stop()
        }
    }

    @Test
    fun playResumesAtTheSavedChapter() {
        // The position is saved for AccountId.DEVICE: 65,000 ms is 1:05 in chapter 2, which is
        // what the resume description must say.
        LocalStore(File(home, "store")).recordPosition(
            AccountId.DEVICE, PositionInput(RecordKind.BOOK, "b1", null, 65_000, null, false, chapterId = "b1c2", chapter = 2),
        )
        onBookPage { app ->
            val resume = hasContentDescription("Resume chapter 2 at 1:05")
            waitUntil(timeoutMillis = 10_000) { onAllNodes(resume).fetchSemanticsNodes().isNotEmpty() }
            onNode(resume).performScrollTo().performClick()
            // Success means the player is on chapter b1c2 and at or past the saved 65,000 ms.
            waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == "chapter:b1c2" && app.graph.playback.positionMs() >= 65_000 }
        }
    }

    @Test
    fun theDownloadButtonFetchesEveryChapterThenOffersRemoval() = onBookPage { app ->
        val add = hasContentDescription("Download audiobook")
        waitUntil(timeoutMillis = 10_000) { onAllNodes(add).fetchSemanticsNodes().isNotEmpty() }
        onNode(add).performScrollTo().performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasContentDescription("Remove downloaded audiobook")).fetchSemanticsNodes().isNotEmpty() }
        // The rows are read from the store for the device account. They are sorted because the
        // order the chapters finish in is not fixed.
        val rows = app.graph.store.downloads(AccountId.DEVICE)
        assertEquals(listOf("chapter:b1c1", "chapter:b1c2", "chapter:b1c3"), rows.map { it.item.id }.sorted())
        // Reduced to a set, the states must be DONE and nothing else.
        assertEquals(setOf(DownloadState.DONE), rows.map { it.state }.toSet())
    }
}
