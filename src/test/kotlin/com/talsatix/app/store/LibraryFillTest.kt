// Filling in library rows (J59) in the program's own frame over the stand-in server: favourite
// books stored with only a slug get their titles from the server, and one the server no longer
// knows drops out of the Audiobooks segment.
package com.talsatix.app.store

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class LibraryFillTest {
    @Test
    fun bareRowsGetTheirTitlesAndAGoneOneDropsOut() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val home = Files.createTempDirectory("fill").toFile()
        LocalStore(File(home, "store")).apply {
            setFavouriteBook(AccountId.DEVICE, "b2", true, "stars-and-engines", null)
            setFavouriteBook(AccountId.DEVICE, "b9", true, "no-such-book", null)
        }
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", home, opener = RecordingOpener())
        try {
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            onNodeWithTag("tab.library").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("library.tab.books")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("library.tab.books").performClick()

            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Stars and Engines", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("1 audiobook")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("list.count").assertTextEquals("1 audiobook")
            assertEquals("Stars and Engines", app.graph.store.readRecord(AccountId.DEVICE, RecordKind.BOOK, "b2")?.title)
        } finally {
            app.close()
            server.stop()
        }
    }
}
