// An episode row's actions on a podcast page (J37), in the program's own frame over the
// stand-in server: adding to Up Next queues the episode, marking it played flips the action, and
// downloading it turns the download action into its removal; a swipe from the start edge plays the
// episode next, and each swipe from the end edge flips its played mark once.
package com.talsatix.app.show

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.log.UiLogSink
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.Collections

@OptIn(ExperimentalTestApi::class)
class EpisodeRowActionsTest {
    private fun ComposeUiTest.row(title: String) =
        onNode(hasText(title) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))

    private fun ComposeUiTest.offers(title: String, label: String) =
        onAllNodes(hasText(title) and SemanticsMatcher("offers $label") { node ->
            node.config.getOrElse(SemanticsActions.CustomActions) { emptyList() }.any { it.label == label }
        }).fetchSemanticsNodes().isNotEmpty()

    /** Morning Brief's page in the program's own frame over the stand-in server, once its rows offer their actions. */
    private fun onShowPage(block: ComposeUiTest.(DesktopApp) -> Unit) = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp(
            "http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("rows").toFile(),
            opener = RecordingOpener(),
        )
        try {
            setContent { Box(Modifier.size(1000.dp, 900.dp)) { app.Content() } }
            runOnIdle { app.graph.links.post(LinkRequest(Screen.Show("morning-brief"), null)) }
            waitUntil(timeoutMillis = 10_000) { offers("Morning Brief #2", "Add to Up Next") }
            block(app)
        } finally {
            app.close()
            server.stop()
        }
    }

    @Test
    fun addToUpNextQueuesTheEpisodeAndMarkPlayedAndDownloadFlipTheirActions() = onShowPage { app ->
        row("Morning Brief #2").performCustomAccessibilityActionWithLabel("Add to Up Next")
        waitUntil(timeoutMillis = 5_000) { app.graph.playback.queue.any { it.mediaId == "episode:p1e2" } }

        row("Morning Brief #2").performCustomAccessibilityActionWithLabel("Mark as played")
        waitUntil(timeoutMillis = 5_000) { offers("Morning Brief #2", "Mark as unplayed") }

        row("Morning Brief #2").performCustomAccessibilityActionWithLabel("Download")
        waitUntil(timeoutMillis = 5_000) { offers("Morning Brief #2", "Remove download") }
    }

    // A swipe with the desktop's pointer as a hand drags it: small steps from one edge of the row.
    private fun ComposeUiTest.swipe(title: String, step: Float) = row(title).performMouseInput {
        moveTo(if (step > 0) centerLeft + Offset(20f, 0f) else centerRight - Offset(20f, 0f))
        press()
        repeat(30) { moveBy(Offset(step, 0f)); advanceEventTime(30) }
        release()
    }

    @Test
    fun aSwipeFromTheStartPlaysNextAndEachSwipeFromTheEndFlipsThePlayedMarkOnce() = onShowPage { app ->
        val marks = Collections.synchronizedList(ArrayList<String>())
        UiLog.sink = UiLogSink { _, line -> if (line.startsWith("episode mark")) marks += line }
        try {
            swipe("Morning Brief #2", 12f)
            waitUntil(timeoutMillis = 5_000) { app.graph.playback.queue.firstOrNull()?.mediaId == "episode:p1e2" }

            swipe("Morning Brief #2", -12f)
            waitUntil(timeoutMillis = 5_000) { offers("Morning Brief #2", "Mark as unplayed") }
            swipe("Morning Brief #2", -12f)
            waitUntil(timeoutMillis = 5_000) { offers("Morning Brief #2", "Mark as played") }
            waitForIdle()
            assertEquals(
                listOf("episode mark played=true result=COMMITTED", "episode mark played=false result=COMMITTED"),
                marks.toList(),
            )
        } finally {
            UiLog.sink = UiLogSink { _, _ -> }
        }
    }
}
