// An episode's bookmarks on its page (J42), in the program's own frame over the stand-in server:
// a bookmark plays the episode from its time, and its menu removes it.
package com.talsatix.app.show

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/**
 * Runs on the experimental Compose UI test API, which provides runComposeUiTest, waitUntil and
 * onAllNodes.
 */
@OptIn(ExperimentalTestApi::class)
class EpisodeBookmarksTest {
    @Test
    fun aBookmarkPlaysTheEpisodeFromItsTimeAndItsMenuRemovesIt() {
        val server = StubServer(Seed(File("stubs/seed")))
        // The value start returns becomes the port in origin, so the media source below points at
        // this server.
        val origin = "http://127.0.0.1:${server.start(0)}"
        // A fresh temporary directory means no saved state carries over from another run, and
        // RecordingOpener keeps a list of what the app asks to open.
        val app = DesktopApp(origin, Files.createTempDirectory("bookmarks").toFile(), opener = RecordingOpener())
        // The id "episode:p1e2" is what playingId must equal later, and the ref's slugs match the
        // episode page posted below.
        val item = PlayableItem(
            "episode:p1e2", PlayableKind.PODCAST_EPISODE, "Morning Brief #2", "$origin/media/podcasts/morning-brief/2.mp3",
            ref = PlayableRef(RecordKind.EPISODE, "p1e2", "p1", "morning-brief", "morning-brief-2"),
        )
        // The app closes after the frame has left composition: leaving it stops the loaded episode.
        try {
            runComposeUiTest {
                // The bookmark is stored before the page is composed, so the page finds it when it
                // loads; 90_000 ms is 1:30 into the episode.
                app.graph.saved.addBookmark(item, "Morning Brief", 90_000)
                // The frame is narrow and tall, so rows can fall outside the view; that is why
                // every click is preceded by performScrollTo.
                setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
                // Posting the link inside runOnIdle happens once the first composition has
                // settled, and it navigates to the episode page.
                runOnIdle { app.graph.links.post(LinkRequest(Screen.Episode("morning-brief", "morning-brief-2"), null)) }
                val mark = hasContentDescription("Play from", substring = true)
                // The page loads from the server, so the bookmark row may take a while to appear.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(mark).fetchSemanticsNodes().isNotEmpty() }

                onNode(mark).performScrollTo().performClick()
                // A position of at least 90_000 ms shows that playback started from the bookmark's
                // time and not from zero.
                waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == "episode:p1e2" && app.graph.playback.positionMs() >= 90_000 }

                onNodeWithTag("row.more").performScrollTo().performClick()
                // The menu opens asynchronously, so the test waits for its entry before clicking
                // it.
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Remove bookmark")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Remove bookmark").performClick()
                // Removal counts as done once no node tagged row.more is left on the page.
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("row.more")).fetchSemanticsNodes().isEmpty() }
            }
        } finally {
            app.close()
            // Both calls run even when a wait times out or an assertion throws.
            server.stop()
        }
    }
}
