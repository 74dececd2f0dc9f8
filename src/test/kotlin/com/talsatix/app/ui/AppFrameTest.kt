/*
 * Runs the desktop app's frame end to end: each test starts a stub server from the seed folder,
 * builds a DesktopApp over a fresh temporary home, composes its Content in a box of the given
 * width, then checks which test tags appear as tabs, sheets, links and the Escape key act.
 * Visibility is read through shows, and back navigation goes through app.back, whose result tells
 * whether it handled anything. While something plays, the player keeps ticking and Compose never
 * idles, so those tests wait on the player's state and pause it on the Swing thread before
 * asserting. The last test builds its own app so it can take the frame out of composition before
 * closing the graph.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.link.LinkRequest
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities

/** The frame's jobs through AppFrame, with the program's own graph over the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class AppFrameTest {
    /**
     * Port 0 lets the server pick a free port; the finally closes the app before stopping the
     * server, whether the block passes or throws.
     */
    private fun withApp(width: Dp, block: ComposeUiTest.(DesktopApp) -> Unit) = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val port = server.start(0)
        val app = DesktopApp("http://127.0.0.1:$port", Files.createTempDirectory("frame").toFile(), opener = RecordingOpener())
        try {
            // The width picks the layout: 400 dp gets the tab bar and top bar, while 1200 dp gets
            // the rail, as the tests below check.
            setContent { Box(Modifier.size(width, 800.dp)) { app.Content() } }
            waitForIdle()
            block(app)
        } finally {
            app.close()
            server.stop()
        }
    }

    /**
     * Fetching nodes rather than asserting lets a test check that a tag is absent as well as
     * present; any number of matches above zero counts as shown.
     */
    private fun ComposeUiTest.shows(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tabBarTopBarMoreSheetAndBackOnAPhoneWindow() = withApp(400.dp) { app ->
        // Opens on Home with the tab bar; the search tab hides the bar's own search button.
        assertTrue(shows("topbar.search"))
        onNodeWithTag("tab.search").performClick()
        waitForIdle()
        // On the search tab the top bar's own search button would duplicate the tab, so its tag
        // must be gone.
        assertFalse(shows("topbar.search"))
        // More opens its sheet; a row closes it and pushes its screen, which back pops.
        onNodeWithTag("tab.more").performClick()
        waitForIdle()
        // The row may sit below the fold of an 800 dp window, so it is scrolled into view before
        // the click.
        onNodeWithTag("more.charts").performScrollTo().performClick()
        waitForIdle()
        assertFalse(shows("more.charts"))
        assertTrue(shows("topbar.back"))
        // Back returns true because it popped the pushed Charts screen; the top bar's back button
        // then goes with it.
        assertTrue(app.back.back())
        waitForIdle()
        assertFalse(shows("topbar.back"))
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun escapeHeldDownOnAnOpenSheetClosesOnlyTheSheetAndTheNextPressGoesBack() = withApp(400.dp) { app ->
        runOnIdle { app.graph.links.post(LinkRequest(Screen.Charts, null)) }
        waitForIdle()
        onNodeWithTag("tab.more").performClick()
        waitForIdle()
        // One key-down event is reused for the first press and for the repeats sent while the key
        // is held.
        val down = KeyEvent(Key.Escape, KeyEventType.KeyDown)
        // The key-down and its repeats while held: the sheet closes, the screen under it stays.
        runOnIdle { assertTrue(app.back.onKey(down)) }
        waitForIdle()
        assertFalse(shows("more.charts"))
        // A second key-down with no key-up in between is a held repeat, so it must not go back:
        // the Charts screen and its back button stay.
        runOnIdle { app.back.onKey(down) }
        waitForIdle()
        assertTrue(shows("topbar.back"))
        // Only after the key-up does the next key-down count as a fresh press, which pops Charts.
        runOnIdle { app.back.onKey(KeyEvent(Key.Escape, KeyEventType.KeyUp)) }
        runOnIdle { assertTrue(app.back.onKey(down)) }
        waitForIdle()
        assertFalse(shows("topbar.back"))
    }

    @Test
    fun aWideWindowGetsTheRailAndItsMoreCell() = withApp(1200.dp) { _ ->
        assertTrue(shows("frame.rail"))
        onNodeWithTag("tab.more").performClick()
        waitForIdle()
        assertTrue(shows("more.charts"))
    }

    @Test
    fun anAppLinkOpensItsScreen() = withApp(400.dp) { app ->
        runOnIdle { app.graph.links.post(LinkRequest(Screen.Charts, null)) }
        waitForIdle()
        assertTrue(shows("topbar.back"))
    }

    @Test
    fun aStationLinkRevealsThePlayerLayerAndBackClosesIt() = withApp(400.dp) { app ->
        runOnIdle { app.graph.links.post(LinkRequest(Screen.PlayStation("berlin-pop"), null)) }
        // While the station plays the player ticks and Compose never idles: wait on the player, pause it.
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.now?.playing == true }
        // invokeAndWait runs the pause on the Swing thread and returns only once it is done, so
        // the player stops ticking and waitForIdle can return.
        SwingUtilities.invokeAndWait { app.graph.playback.pause() }
        waitForIdle()
        assertTrue(shows("np.close"))
        assertTrue(app.back.back())
        // This polls for up to five seconds instead of waiting for idle until the player layer's
        // close button is gone.
        waitUntil(timeoutMillis = 5_000) { !shows("np.close") }
    }

    @Test
    fun theSurfTakeoverHidesTheFrameUntilBack() = withApp(400.dp) { app ->
        runOnIdle { app.graph.links.post(LinkRequest(Screen.Surf, null)) }
        // The takeover lays out its pages once the feed comes and plays the first: paused to assert.
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.now?.playing == true }
        SwingUtilities.invokeAndWait { app.graph.playback.pause() }
        waitForIdle()
        // A substring match is used because the station name from the seed's feed may appear
        // inside a longer text on the takeover page.
        assertTrue(onAllNodes(hasText("Berlin Pop", substring = true)).fetchSemanticsNodes().isNotEmpty())
        assertFalse(shows("tab.more"))
        assertTrue(app.back.back())
        waitForIdle()
        assertTrue(shows("tab.more"))
    }

    @Test
    fun theYouTabOffersSignInWhenSignedOut() = withApp(400.dp) { app ->
        // The launch work checks the session; with no stored sign-in it ends signed out.
        app.start()
        onNodeWithTag("tab.you").performClick()
        waitUntil(timeoutMillis = 5_000) { shows("join.signin") }
        assertFalse(shows("you.devices"))
    }

    @Test
    fun closingTheWindowKeepsTheLastPositionOfWhatPlays() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val origin = "http://127.0.0.1:${server.start(0)}"
        val app = DesktopApp(origin, Files.createTempDirectory("quit").toFile(), opener = RecordingOpener())
        val episode = PlayableItem(
            playableId(PlayableKind.PODCAST_EPISODE, "p1e1"), PlayableKind.PODCAST_EPISODE, "Morning Brief #1",
            "$origin/media/podcasts/morning-brief/1.mp3", durationMs = 1_200_000,
            ref = PlayableRef(RecordKind.EPISODE, "p1e1", "p1", "morning-brief", "morning-brief-1"),
        )
        // This flag lets the test take the frame out of composition while the app and its graph
        // still live.
        var open by mutableStateOf(true)
        try {
            setContent { if (open) app.Content() }
            SwingUtilities.invokeAndWait {
                app.graph.playback.play(listOf(episode), 0)
                // The seek to 60 seconds is written to the store at once; the wait below then lets
                // the playhead move past 61 seconds.
                app.graph.playback.seekTo(60_000, SeekBy.SLIDER)
            }
            // The seek is written at once; the playhead then moves on past it.
            waitUntil(timeoutMillis = 10_000) { app.graph.playback.positionMs() > 61_000 }
            // The window closes: the frame leaves composition before the graph is closed.
            mainClock.autoAdvance = false
            // With autoAdvance off, clearing the flag and advancing exactly one frame removes
            // Content before app.close runs in the finally.
            open = false
            mainClock.advanceTimeByFrame()
        } finally {
            app.close()
            server.stop()
        }
        // The store is read after app.close, so the test passes only if the position from the
        // moment the window closed was kept, not just the 60-second seek.
        val kept = app.graph.store.positionOf(AccountId.DEVICE, RecordKind.EPISODE, "p1e1")
        assertTrue(kept!!.input.positionMs > 61_000)
    }
}
