// Filling in library rows (J59) in the program's own frame over the stand-in server: favourite
// books stored with only a slug get their titles from the server, and one the server no longer
// knows drops out of the Audiobooks segment; with the server down, one pass, and the rest once it answers.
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
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.log.UiLogSink
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections

/**
 * Both tests begin from favourite-book rows written straight into LocalStore with only an id and a
 * slug, and check that the app fills in their titles from the server.
 */
@OptIn(ExperimentalTestApi::class)
class LibraryFillTest {
    @Test
    fun bareRowsGetTheirTitlesAndAGoneOneDropsOut() = runComposeUiTest {
        // StubServer serves the data under stubs/seed, a path read relative to the working
        // directory the tests run in.
        val server = StubServer(Seed(File("stubs/seed")))
        // A new temporary home gives each run an empty store, apart from the rows written just
        // below.
        val home = Files.createTempDirectory("fill").toFile()
        // The rows are written before DesktopApp is built, so the app starts with them already in
        // its store.
        LocalStore(File(home, "store")).apply {
            setFavouriteBook(AccountId.DEVICE, "b2", true, "stars-and-engines", null)
            // This slug is expected to be unknown to the server; the "1 audiobook" count later
            // shows that this row has dropped out.
            setFavouriteBook(AccountId.DEVICE, "b9", true, "no-such-book", null)
        }
        // start(0) lets the system choose a free port, and its return value is used as the port in
        // the origin.
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", home, opener = RecordingOpener())
        try {
            // The fixed 400×900 dp box gives the app a set window to lay out in.
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            onNodeWithTag("tab.library").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("library.tab.books")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("library.tab.books").performClick()

            // The title appears only after the fill has asked the server, so the test polls for it
            // rather than checking at once.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Stars and Engines", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("1 audiobook")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("list.count").assertTextEquals("1 audiobook")
            // The fill also writes the title back into the stored record, not only onto the
            // screen.
            assertEquals("Stars and Engines", app.graph.store.readRecord(AccountId.DEVICE, RecordKind.BOOK, "b2")?.title)
        } finally {
            // The app is closed before the server stops, inside finally, so a failed assertion
            // still frees both.
            app.close()
            server.stop()
        }
    }

    @Test
    fun aFillThatFindsTheServerDownRunsOnceAndFillsWhenItAnswers() {
        // The list is synchronized because the log sink may be called from the fill's own threads.
        val passes = Collections.synchronizedList(ArrayList<String>())
        // UiLog.sink is global, so it keeps only lines starting with "fill " and is reset in
        // finally.
        UiLog.sink = UiLogSink { _, line -> if (line.startsWith("fill ")) passes += line }
        // The socket is opened and closed at once to find a free port that nothing listens on yet,
        // so the first fill finds the server down.
        val port = ServerSocket(0).use { it.localPort }
        val home = Files.createTempDirectory("fill").toFile()
        LocalStore(File(home, "store")).setFavouriteBook(AccountId.DEVICE, "b2", true, "stars-and-engines", null)
        val app = DesktopApp("http://127.0.0.1:$port", home, opener = RecordingOpener())
        // The server is built here but started only later, on the same port.
        val server = StubServer(Seed(File("stubs/seed")))
        try {
            // invalidate starts the fill pass that is counted in passes.
            app.graph.library.invalidate()
            val until = System.currentTimeMillis() + 10_000
            while (passes.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
            // The extra second gives a second pass time to show up while the server is still down;
            // take(2) would then catch it.
            Thread.sleep(1_000)
            // One pass asked for one row, filled none, and stopped with DOWN.
            assertEquals(listOf("fill asked=1 filled=0 definite=0 stop=DOWN"), passes.take(2))

            // The server comes up on the port the app already points at, so the fill can run again
            // without any new setup.
            server.start(port)
            while (app.graph.library.view?.books?.firstOrNull()?.title != "Stars and Engines" && System.currentTimeMillis() < until + 10_000) Thread.sleep(50)
            assertEquals(listOf("Stars and Engines"), app.graph.library.view?.books?.map { it.title })
            // Only two passes run in total: the failed one and the one that filled the title.
            assertEquals(2, passes.size)
        } finally {
            // The sink goes back to a no-op so that later tests don't add to this test's list.
            UiLog.sink = UiLogSink { _, _ -> }
            app.close()
            server.stop()
        }
    }
}
