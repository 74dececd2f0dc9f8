// The Library's favourite books (J56) in the program's own frame: the Audiobooks segment counts
// them and a book opens its page.
package com.talsatix.app.library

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
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/**
 * runComposeUiTest and the node finders used here are experimental test APIs.
 */
@OptIn(ExperimentalTestApi::class)
class FavouriteBooksTest {
    @Test
    fun theBooksSegmentCountsTheFavouritesAndABookOpensItsPage() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        // Fresh temp home, so the library starts with no favourites other than the two added
        // below.
        val app = DesktopApp(
            "http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("books").toFile(),
            opener = RecordingOpener(),
        )
        try {
            // Both books are favourited through the library before any content is set, so the
            // Library reads them on first draw.
            listOf(Triple("b1", "the-quiet-harbour", "The Quiet Harbour"), Triple("b2", "stars-and-engines", "Stars and Engines")).forEach { (id, slug, title) ->
                val record = entityRecordOf(RecordKind.BOOK, id, slug, title, null, null)
                // on = true adds the record; its title is what the book row shows later.
                app.graph.library.toggle(LibraryList.FAVOURITE_BOOK, record, slug, on = true)
            }
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            onNodeWithTag("tab.library").performClick()
            // The segment tabs may appear only after the Library loads, so wait before tapping.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("library.tab.books")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("library.tab.books").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("list.count")).fetchSemanticsNodes().isNotEmpty() }
            // One count per toggled book, so exactly 2.
            onNodeWithTag("list.count").assertTextEquals("2 audiobooks")

            // Substring match, since the row may hold more text than the title.
            onNode(hasText("The Quiet Harbour", substring = true)).performClick()
            // A top-bar back button marks that the book's page opened.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("topbar.back")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Closes the app and then stops the server, even when an assertion fails.
            app.close()
            server.stop()
        }
    }
}
