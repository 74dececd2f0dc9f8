// Resetting the listening taste from the You tab (J125), in the program's own frame: Cancel keeps
// the picks, Reset clears them.
package com.talsatix.app.taste

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.taste.EMPTY_TASTE
import com.talsatix.shared.taste.PickKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/**
 * Runs the app in a Compose test window against StubServer and resets the taste through the You
 * tab.
 */
@OptIn(ExperimentalTestApi::class)
class ResetTasteTest {
    /**
     * Opens the reset dialog, then waits up to 5 s for its "Reset" button to appear.
     */
    private fun ComposeUiTest.openReset() {
        // onFirst is used because more than one node may carry this text; scrolling brings it into
        // view before the click.
        onAllNodesWithText("Reset your taste").onFirst().performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Reset").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun cancelKeepsThePicksAndResetClearsThem() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp(
            "http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("taste").toFile(),
            opener = RecordingOpener(),
        )
        try {
            // A pick is made before the content is set, so the taste is not empty when the screen
            // first draws.
            app.graph.tastes.pick(PickKind.LIKE, "s1", "pop")
            setContent { Box(Modifier.size(400.dp, 800.dp)) { app.Content() } }
            onNodeWithTag("tab.you").performClick()
            waitForIdle()
            openReset()
            // Cancel should close the dialog without touching the picks.
            onNodeWithText("Cancel").performClick()
            waitForIdle()
            // The taste still holds the pick.
            assertNotEquals(EMPTY_TASTE, app.graph.tastes.current)
            openReset()
            // onNodeWithText matches the whole text by default, so this finds the "Reset" button
            // and not "Reset your taste".
            onNodeWithText("Reset").performClick()
            // Clearing may finish after the click, so the test waits up to 5 s for the empty
            // taste.
            waitUntil(timeoutMillis = 5_000) { app.graph.tastes.current == EMPTY_TASTE }
        } finally {
            // The app is closed before the server stops, even when an assertion fails.
            app.close()
            server.stop()
        }
    }
}
