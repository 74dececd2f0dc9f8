// The Library tab (J50) in the program's own frame: three segment tabs and a More tab whose
// sheet, with each segment's count, picks one of the other segments, which then stands as the
// fourth tab while More opens the sheet again.
package com.talsatix.app.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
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
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/**
 * runComposeUiTest and the node finders used here are experimental test APIs.
 */
@OptIn(ExperimentalTestApi::class)
class LibraryTabTest {
    @Test
    fun moreOffersTheOtherSegmentsWithTheirCountsAndOpensAgainBesideThePickedOne() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val home = Files.createTempDirectory("library").toFile()
        // Two station plays on the device account, at times 1_000 and 2_000, written before the
        // app is built; History later counts them as 2.
        LocalStore(File(home, "store")).apply {
            recordPlay(AccountId.DEVICE, RecordKind.STATION, "s1", 1_000)
            recordPlay(AccountId.DEVICE, RecordKind.STATION, "s2", 2_000)
        }
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", home, opener = RecordingOpener())
        try {
            // The 400 by 800 box sizes the frame the tabs are laid out in.
            setContent { Box(Modifier.size(400.dp, 800.dp)) { app.Content() } }
            onNodeWithTag("tab.library").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("library.tab.more")).fetchSemanticsNodes().isNotEmpty() }
            // More opens a sheet titled "More in your library" instead of a segment.
            onNodeWithTag("library.tab.more").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("More in your library")).fetchSemanticsNodes().isNotEmpty() }
            // Picking History closes the sheet, which the wait confirms, and makes History the
            // selected tab.
            onNodeWithText("History").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("More in your library")).fetchSemanticsNodes().isEmpty() }
            onNodeWithTag("library.tab.history").assertIsSelected()
            // More now opens the sheet again, beside the History tab.
            onNodeWithTag("library.tab.more").performClick()
            // The History entry carries the count 2 from the two recorded plays, so its node holds
            // both texts.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("History") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Closes the app and then stops the server, even when a wait times out.
            app.close()
            server.stop()
        }
    }
}
