// The Library's stations (J56) in the program's own frame: with a favourite station the
// Favourites / Most played tabs show, and the picked tab is still picked when the program starts
// again over the same home folder.
package com.talsatix.app.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.app.ui.TestIds
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class StationsTabKeptTest {
    /**
     * Opens the Library tab, then waits up to 10 s for the Most played tab to appear in the
     * semantics tree. Lookups by tag made before it appears would fail.
     */
    private fun ComposeUiTest.openStations() {
        onNodeWithTag("tab.library").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag(TestIds.LIBRARY_STATIONS_TAB_PLAYED)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun thePickedStationsTabIsKeptAcrossARestart() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val origin = "http://127.0.0.1:${server.start(0)}"
        val home = Files.createTempDirectory("stations").toFile()
        // The app is held in Compose state so that assigning a new DesktopApp recomposes the
        // content. key(app) also drops any UI state remembered for the old app, so a selection the
        // restarted app shows must come from the home folder.
        var app by mutableStateOf(DesktopApp(origin, home, opener = RecordingOpener()))
        try {
            // Favouriting one station makes the station tabs appear. Favourites is then the tab
            // that starts selected.
            app.graph.library.toggle(
                LibraryList.FAVOURITE_STATION, entityRecordOf(RecordKind.STATION, "s1", "berlin-pop", "Berlin Pop", null, null), "berlin-pop", on = true,
            )
            setContent { Box(Modifier.size(400.dp, 900.dp)) { key(app) { app.Content() } } }
            openStations()
            onNodeWithTag(TestIds.LIBRARY_STATIONS_TAB_FAVOURITES).assertIsSelected()
            onNodeWithTag(TestIds.LIBRARY_STATIONS_TAB_PLAYED).performClick()
            waitForIdle()
            onNodeWithTag(TestIds.LIBRARY_STATIONS_TAB_PLAYED).assertIsSelected()

            // The program starts again over the same home folder.
            val first = app
            // The new app is assigned on the UI thread, where the composition reads the state. The
            // old app is closed only after the swap.
            runOnUiThread { app = DesktopApp(origin, home, opener = RecordingOpener()) }
            first.close()
            openStations()
            // The tab was not clicked again after the restart, so its selection was read back from
            // the same home folder.
            onNodeWithTag(TestIds.LIBRARY_STATIONS_TAB_PLAYED).assertIsSelected()
        } finally {
            // Closes whichever app is current at this point, normally the restarted one, and stops
            // the server even when an assertion failed.
            app.close()
            server.stop()
        }
    }
}
