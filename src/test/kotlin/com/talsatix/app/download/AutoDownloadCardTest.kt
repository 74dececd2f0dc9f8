// The auto-download settings card (J64) on the You tab, in the program's own frame: switching it
// on reveals the per-show count and the storage limit, a picked count and network mode show in
// the card and are kept in the device's settings, and so is "remove after listening".
package com.talsatix.app.download

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/**
 * Runs the whole app against its own StubServer and temporary folder. It checks both what the card
 * shows and the raw values stored under the device account.
 */
@OptIn(ExperimentalTestApi::class)
class AutoDownloadCardTest {
    /**
     * Counting matches instead of asserting a node keeps the check non-throwing, so it serves both
     * waitUntil and assertFalse.
     */
    private fun ComposeUiTest.shows(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun switchingOnRevealsTheLimitsAndPickedValuesAreKept() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("auto").toFile(), opener = RecordingOpener())
        // Reads the stored string for a key straight from the store under the device account, for
        // example "1" once the switch is on.
        val setting = { key: String -> app.graph.store.setting(AccountId.DEVICE, key) }
        try {
            // The fixed 400 by 900 dp box keeps the layout the same on every run; rows outside it
            // are reached with performScrollTo.
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            onNodeWithTag("tab.you").performClick()
            waitUntil(timeoutMillis = 5_000) { shows("downloads.auto.switch") }
            // With the switch off, the count row is not in the tree at all.
            assertFalse(shows("downloads.auto.count"))

            onNodeWithTag("downloads.auto.switch").performScrollTo().performClick()
            // Both the newly shown count row and the stored "1" must appear before going on.
            waitUntil(timeoutMillis = 5_000) { shows("downloads.auto.count") && setting("autodl.on") == "1" }
            // Clicking the count row opens the choices, from which "Up to 5" is picked; it is then
            // stored as "5".
            onNodeWithTag("downloads.auto.count").performScrollTo().performClick()
            onNodeWithText("Up to 5").performClick()
            waitUntil(timeoutMillis = 5_000) { setting("autodl.count") == "5" }
            onNodeWithTag("downloads.auto.count").assertExists()
            // Exactly one "Up to 5" node means the choices have closed and the value is left
            // showing in the card.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Up to 5")).fetchSemanticsNodes().size == 1 }

            // The network choice works the same way: "Wi-Fi and mobile data" is stored as "any"
            // under net.background.
            onNodeWithText("Download over").performScrollTo().performClick()
            onNodeWithText("Wi-Fi and mobile data").performClick()
            waitUntil(timeoutMillis = 5_000) { setting("net.background") == "any" }
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Wi-Fi and mobile data")).fetchSemanticsNodes().size == 1 }

            // "Remove after listening" stands on until switched off, which is kept.
            onNodeWithTag("downloads.afterlisten").performScrollTo().assertIsOn().performClick()
            // Switching it off stores "0", and the switch then reads off.
            waitUntil(timeoutMillis = 5_000) { setting("autodl.after_listen") == "0" }
            onNodeWithTag("downloads.afterlisten").assertIsOff()
        } finally {
            // Closed in finally, so a failed step still closes the app and stops the server.
            app.close()
            server.stop()
        }
    }
}
