// The player's screen jobs through the real program: DesktopApp over the stand-in server, an item
// played through DesktopPlayback, the screen driven headless.
package com.talsatix.app.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.playback.RemoteAction
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    private fun withApp(block: ComposeUiTest.(DesktopApp) -> Unit) = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val port = server.start(0)
        val app = DesktopApp("http://127.0.0.1:$port", Files.createTempDirectory("player").toFile())
        try {
            setContent { Box(Modifier.size(400.dp, 800.dp)) { app.Content() } }
            waitForIdle()
            block(app)
        } finally {
            // Stopped first, so the frame's own stop on disposal finds nothing to record.
            runOnUiThread { app.graph.playback.stop() }
            app.close()
            server.stop()
        }
    }

    private fun ComposeUiTest.shows(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.showsText(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /** Plays the show's first episode through the player and opens Now Playing from the mini bar. */
    private fun ComposeUiTest.playEpisode(app: DesktopApp) {
        val item = PlayableItem(
            playableId(PlayableKind.PODCAST_EPISODE, "p1e1"), PlayableKind.PODCAST_EPISODE, "Morning Brief #1",
            "${app.graph.origin}/media/podcasts/morning-brief/1.mp3", durationMs = 1_200_000,
            ref = PlayableRef(RecordKind.EPISODE, "p1e1", "p1", "morning-brief", "morning-brief-1"),
        )
        runOnIdle { app.graph.playback.play(listOf(item), 0) }
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.now?.playing == true }
        waitUntil(timeoutMillis = 5_000) { shows(MINI_BAR_OPEN_ID) }
        onNodeWithTag(MINI_BAR_OPEN_ID).performClick()
        waitUntil(timeoutMillis = 5_000) { shows("np.close") }
    }

    @Test
    fun theSpeedChipSetsThePlayersRate() = withApp { app ->
        playEpisode(app)
        onNodeWithTag("np.action.speed").performClick()
        waitUntil(timeoutMillis = 5_000) { showsText("1.5×") }
        onNodeWithText("1.5×").performClick()
        waitUntil(timeoutMillis = 5_000) { app.graph.playback.now?.speed == 1.5f }
    }

    @Test
    fun theBookmarkActionSavesThePlaceAndOffersANote() = withApp { app ->
        playEpisode(app)
        onNodeWithTag("np.action.bookmark").performClick()
        waitUntil(timeoutMillis = 5_000) { app.graph.saved.ui.bookmarks.any { it.episodeId == "episode:p1e1" } }
        waitUntil(timeoutMillis = 5_000) { showsText("Bookmark at ", substring = true) }
    }

    @Test
    fun theRemoteCardStoresTheChosenButtonAction() = withApp { app ->
        onNodeWithTag("tab.you").performClick()
        waitUntil(timeoutMillis = 5_000) { shows("remote.radio") }
        onNodeWithTag("remote.radio").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { showsText("Recent stations") }
        onNode(hasText("Recent stations")).performClick()
        waitUntil(timeoutMillis = 5_000) { app.graph.remote.ui[PlayableKind.RADIO] == RemoteAction.RECENTS }
    }
}
