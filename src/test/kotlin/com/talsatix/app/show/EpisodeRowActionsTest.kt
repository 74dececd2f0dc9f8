// An episode row's actions on a podcast page (J37), in the program's own frame over the
// stand-in server: adding to Up Next queues the episode, marking it played flips the action, and
// downloading it turns the download action into its removal.
package com.talsatix.app.show

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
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
class EpisodeRowActionsTest {
    private fun ComposeUiTest.row(title: String) =
        onNode(hasText(title) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))

    private fun ComposeUiTest.offers(title: String, label: String) =
        onAllNodes(hasText(title) and SemanticsMatcher("offers $label") { node ->
            node.config.getOrElse(SemanticsActions.CustomActions) { emptyList() }.any { it.label == label }
        }).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun addToUpNextQueuesTheEpisodeAndMarkPlayedAndDownloadFlipTheirActions() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp(
            "http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("rows").toFile(),
            opener = RecordingOpener(),
        )
        try {
            setContent { Box(Modifier.size(1000.dp, 900.dp)) { app.Content() } }
            runOnIdle { app.graph.links.post(LinkRequest(Screen.Show("morning-brief"), null)) }
            waitUntil(timeoutMillis = 10_000) { offers("Morning Brief #2", "Add to Up Next") }

            row("Morning Brief #2").performCustomAccessibilityActionWithLabel("Add to Up Next")
            waitUntil(timeoutMillis = 5_000) { app.graph.playback.queue.any { it.mediaId == "episode:p1e2" } }

            row("Morning Brief #2").performCustomAccessibilityActionWithLabel("Mark as played")
            waitUntil(timeoutMillis = 5_000) { offers("Morning Brief #2", "Mark as unplayed") }

            row("Morning Brief #2").performCustomAccessibilityActionWithLabel("Download")
            waitUntil(timeoutMillis = 5_000) { offers("Morning Brief #2", "Remove download") }
        } finally {
            app.close()
            server.stop()
        }
    }
}
