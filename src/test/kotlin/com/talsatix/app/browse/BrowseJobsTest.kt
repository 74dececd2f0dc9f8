// Browsing radio by genre (J25) and by country (J27) in the program's own frame over the stand-in
// server: the client-side sort, filter and region chips, and the page each entry opens; offline, a
// country page from the downloaded station catalogue (J28).
package com.talsatix.app.browse

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities

@OptIn(ExperimentalTestApi::class)
class BrowseJobsTest {
    /** The program in a phone-sized window, opened on [first] once [ready] shows. */
    private fun withApp(first: Screen, ready: String, block: ComposeUiTest.() -> Unit) {
        val server = StubServer(Seed(File("stubs/seed")))
        // Each run gets a new temp home, so no state carries over between tests.
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("browse").toFile(), opener = RecordingOpener())
        // start() runs before composing, so the app's start work is under way when the UI appears.
        app.start()
        try {
            // A 400 by 1600 window is narrow like a phone but tall enough to show most lists
            // without scrolling.
            runDesktopComposeUiTest(400, 1600) {
                setContent { app.Content() }
                runOnIdle { app.graph.links.post(LinkRequest(first, null)) }
                // Up to 15 s is allowed for the ready text, then the test block runs with the page
                // showing.
                waitUntil(timeoutMillis = 15_000) { shows(ready) }
                block()
            }
        } finally {
            app.close()
            server.stop()
        }
    }

    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The first node whose content description contains the label is tapped, since a label can sit
     * on more than one node.
     */
    private fun ComposeUiTest.tap(label: String) =
        onAllNodes(hasContentDescription(label, substring = true)).onFirst().performClick()

    @Test
    fun allGenresSortAToZFilterByNameAndOpenAGenre() = withApp(Screen.Genres, "Top genres") {
        // A–Z lists one list: the top tiles leave.
        tap("A–Z")
        // The top tiles heading disappearing shows the A–Z order has taken effect.
        waitUntil(timeoutMillis = 5_000) { !shows("Top genres") }
        onNodeWithTag("browse.filter").performTextInput("roc")
        // "roc" keeps Rock and drops Classical, so the filter matches on name parts.
        waitUntil(timeoutMillis = 5_000) { !shows("Classical") && shows("Rock") }
        tap("Rock")
        waitUntil(timeoutMillis = 10_000) { shows("Hamburg Rock") }
    }

    @Test
    fun countriesNarrowByRegionChipAndFilterAndOpenACountry() = withApp(Screen.Locations, "Germany") {
        onAllNodes(hasContentDescription("Asia")).onFirst().performClick()
        waitUntil(timeoutMillis = 5_000) { !shows("Germany") && shows("Japan") }
        // The All chip resets the region before filtering, or Brazil would be hidden by the Asia
        // chip.
        onAllNodes(hasContentDescription("All")).onFirst().performClick()
        onNodeWithTag("browse.filter").performTextInput("bra")
        waitUntil(timeoutMillis = 5_000) { !shows("Germany") && shows("Brazil") }
        tap("Brazil")
        waitUntil(timeoutMillis = 10_000) { shows("Rio Dance") }
    }

    @Test
    fun offlineACountryPageListsTheDownloadedCatalogsStations() {
        // J28, J30: the start downloads the station catalogue; then the server goes away.
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("browse").toFile(), opener = RecordingOpener())
        // waitFor polls every 50 ms and throws "timed out" once 15 s have passed.
        fun waitFor(what: () -> Boolean) {
            val until = System.currentTimeMillis() + 15_000
            while (!what()) {
                check(System.currentTimeMillis() < until) { "timed out" }
                Thread.sleep(50)
            }
        }
        try {
            app.start()
            // A station count above zero means the catalogue has been downloaded, so the server
            // can go.
            waitFor { app.graph.stationCatalog.ui.status.stations > 0 }
            server.stop()
            // invokeAndWait runs openCountry on the Swing thread and blocks until it returns.
            SwingUtilities.invokeAndWait { app.graph.browse.openCountry("gb") }
            // With the server gone, the exact names and order can only come from the downloaded
            // catalogue.
            waitFor { app.graph.browse.country.stations.map { it.name } == listOf("London Beats", "Thames Talk") }
        } finally {
            app.close()
            // The server is stopped again here so a failure before the stop above still shuts it
            // down.
            server.stop()
        }
    }
}
