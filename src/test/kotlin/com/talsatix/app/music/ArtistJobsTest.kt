// The artist page's station jobs in the program's own frame over the stand-in server: a station
// playing the artist now (J99) and a song's top stations (J100) each play on tap.
package com.talsatix.app.music

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.playableId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/**
 * Each test opens one artist page through withArtist and then taps either a live station row or a
 * song's station list.
 */
@OptIn(ExperimentalTestApi::class)
class ArtistJobsTest {
    /** The artist page of Nova Lights in a phone-sized window, once its live stations show. */
    private fun withArtist(block: ComposeUiTest.(DesktopApp) -> Unit) {
        // A fresh server on a free port and a new temporary home folder are made for each test,
        // and both are torn down in the finally block.
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("artist").toFile(), opener = RecordingOpener())
        // The app is started before any content is set.
        app.start()
        try {
            // The window is 400 wide by 2400 tall.
            runDesktopComposeUiTest(400, 2400) {
                setContent { app.Content() }
                // Navigation goes through the app's link queue, posted on the UI thread once the
                // content is composed.
                runOnIdle { app.graph.links.post(LinkRequest(Screen.Artist("nova-lights"), null)) }
                // Waits up to 15 s for the live station row, matched by its content description,
                // before the test body runs.
                waitUntil(timeoutMillis = 15_000) { onAllNodes(hasContentDescription("Hamburg Rock, Playing now")).fetchSemanticsNodes().isNotEmpty() }
                block(app)
            }
        } finally {
            app.close()
            server.stop()
        }
    }

    @Test
    fun aStationPlayingTheArtistNowPlaysOnTap() = withArtist { app ->
        onAllNodes(hasContentDescription("Hamburg Rock, Playing now")).onFirst().performClick()
        // Tapping the row counts as done only once the player's playingId equals the radio id
        // built from "s3".
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == playableId(PlayableKind.RADIO, "s3") }
    }

    @Test
    fun aSongOpensToItsTopStationsAndOnePlaysOnTap() = withArtist { app ->
        onAllNodes(hasContentDescription("Show stations")).onFirst().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Top stations")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasContentDescription("Tokyo Pop")).onFirst().performClick()
        // The tapped station must become the playing radio item with id "s11".
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == playableId(PlayableKind.RADIO, "s11") }
    }
}
