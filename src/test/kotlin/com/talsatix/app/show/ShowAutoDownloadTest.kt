// The per-show auto-download switch (J66) in a followed podcast's settings sheet, in the program's
// own frame over the stand-in server: with automatic downloads off, switching it on turns them on
// for this show only, and the switch then reads on.
package com.talsatix.app.show

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class ShowAutoDownloadTest {
    /**
     * Unlike the bookmark test, the server and the app are created inside the Compose test scope,
     * so cleanup finishes before runComposeUiTest returns.
     */
    @Test
    fun theSwitchTurnsAutomaticDownloadsOnForThisShowOnly() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("autoshow").toFile(), opener = RecordingOpener())
        try {
            // Two shows are followed so that the test can show the switch affects only the one
            // whose page is open; here p1 is the show whose slug is morning-brief.
            listOf(Triple("p1", "morning-brief", "Morning Brief"), Triple("p2", "jazz-notes", "Jazz Notes")).forEach { (id, slug, title) ->
                app.graph.library.toggle(LibraryList.SUBSCRIPTION, entityRecordOf(RecordKind.SHOW, id, slug, title, null, null), slug, on = true)
            }
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            runOnIdle { app.graph.links.post(LinkRequest(Screen.Show("morning-brief"), null)) }
            // The show.settings button opens the followed show's settings sheet, and it can only
            // be found once the page has loaded.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("show.settings")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("show.settings").performClick()
            // The matcher requires a node that is both toggleable and labelled with this text, so
            // it finds the switch and not a plain label.
            val switch = isToggleable() and hasText("Download new episodes")
            waitUntil(timeoutMillis = 5_000) { onAllNodes(switch).fetchSemanticsNodes().isNotEmpty() }
            // The app starts from a fresh directory, so the switch reads off before any click.
            onNode(switch).assertIsOff()

            onNode(switch).performClick()
            // The app-wide automatic download state turns on as a result of switching on a single
            // show.
            waitUntil(timeoutMillis = 5_000) { app.graph.autoDownloads.state.on }
            onNode(switch).assertIsOn()
            assertTrue(app.graph.autoDownloads.isShowOn("p1"))
            // p2 is followed too, yet it stays off, which shows that the switch acts per show.
            assertFalse(app.graph.autoDownloads.isShowOn("p2"))
        } finally {
            app.close()
            server.stop()
        }
    }
}
