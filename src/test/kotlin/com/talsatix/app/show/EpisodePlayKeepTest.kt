// Playing and keeping an episode from its page (J41), in the program's own frame over the
// stand-in server: Up Next, Save and Play each take effect and their buttons follow.
package com.talsatix.app.show

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class EpisodePlayKeepTest {
    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun upNextSaveAndPlayTakeEffectAndTheirButtonsFollow() {
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp(
            "http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("episode").toFile(),
            opener = RecordingOpener(),
        )
        // The app closes after the frame has left composition: leaving it stops the loaded
        // episode, which writes its place on the app's threads.
        try {
            runComposeUiTest {
                setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
                runOnIdle { app.graph.links.post(LinkRequest(Screen.Episode("morning-brief", "morning-brief-2"), null)) }
                waitUntil(timeoutMillis = 10_000) { shows("Add to Up Next") }

                onNodeWithText("Add to Up Next").performScrollTo().performClick()
                waitUntil(timeoutMillis = 5_000) { shows("In Up Next") }
                onNodeWithText("Save").performScrollTo().performClick()
                waitUntil(timeoutMillis = 5_000) { shows("Saved") }
                onNode(hasText("Play"), useUnmergedTree = true).performScrollTo().performClick()
                waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == "episode:p1e2" }
            }
        } finally {
            app.close()
            server.stop()
        }
    }
}
