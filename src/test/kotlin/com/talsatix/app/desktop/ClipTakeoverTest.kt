// The clip stories through the program: Home rings and the library's Clips segment open the
// frame's clip takeover over the graph's stories, and main playback waits under a clip.
package com.talsatix.app.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import com.talsatix.app.clip.ClipClose
import com.talsatix.app.clip.ClipPhase
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.playableId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities

@OptIn(ExperimentalTestApi::class)
class ClipTakeoverTest {
    /**
     * Gives each test a new server on its own port, an app in a new temporary folder with a
     * RecordingOpener, and a 400 by 800 dp frame. The finally block closes any open clip viewer on
     * the Swing thread before closing the app and stopping the server, so teardown also runs when
     * an assertion fails.
     */
    private fun withApp(block: ComposeUiTest.(DesktopApp) -> Unit) = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val port = server.start(0)
        val app = DesktopApp("http://127.0.0.1:$port", Files.createTempDirectory("clips").toFile(), opener = RecordingOpener())
        try {
            setContent { Box(Modifier.size(400.dp, 800.dp)) { app.Content() } }
            // Waits for the first composition before the test body acts.
            waitForIdle()
            block(app)
        } finally {
            SwingUtilities.invokeAndWait { app.graph.stories.close(ClipClose.BACK) }
            app.close()
            server.stop()
        }
    }

    private fun ComposeUiTest.shows(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs f on the Swing event thread, waits for it, and returns its result. out is set before
     * invokeAndWait returns, so the cast sees f's value; if f throws, invokeAndWait throws instead
     * of returning.
     */
    private fun <T> onMain(f: () -> T): T {
        var out: T? = null
        SwingUtilities.invokeAndWait { out = f() }
        @Suppress("UNCHECKED_CAST")
        return out as T
    }

    /** While a clip plays the viewer ticks, so frames are driven by hand. */
    private fun ComposeUiTest.frames() {
        repeat(5) { mainClock.advanceTimeByFrame() }
    }

    /**
     * Waits, one frame per poll, until the viewer is PLAYING and, when index is given, is on that
     * clip; with index null any clip counts. Example: with first at 2, playingClip(app, 3) waits
     * for the clip after the right tap.
     */
    private fun ComposeUiTest.playingClip(app: DesktopApp, index: Int? = null) = waitUntil(timeoutMillis = 10_000) {
        mainClock.advanceTimeByFrame()
        app.graph.stories.ui.phase == ClipPhase.PLAYING && (index == null || app.graph.stories.ui.index == index)
    }

    /** Home's clips shelf comes after the others: the list is scrolled to its rings. */
    private fun ComposeUiTest.ringsInView(app: DesktopApp) {
        // Opens the catalog on the Swing thread so Home loads its shelves.
        onMain { app.graph.catalog.open() }
        // Retries scrolling the first scrollable node to a ring: performScrollToNode throws while
        // no ring exists yet, and runCatching turns that into another poll.
        waitUntil(timeoutMillis = 10_000) {
            runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasTestTag("home.clips.ring")) }.isSuccess
        }
    }

    @Test
    fun aHomeRingOpensTheDeckUnseenFirstAndTheViewerTapsHoldsAndCloses() = withApp { app ->
        val station = PlayableItem(
            playableId(PlayableKind.RADIO, "s1"), PlayableKind.RADIO, "Berlin Pop",
            app.graph.origin + "/stream/berlin-pop", stationSlug = "berlin-pop",
        )
        onMain {
            // One clip is marked heard before the ring is opened, so the deck's order can be
            // checked, and a station is started for main playback.
            app.graph.clipSeen.mark("p1e1-c1")
            app.graph.playback.play(listOf(station), 0)
        }
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.now?.playing == true }
        // Paused while the list scrolls to the rings, then toggled back on right before the tap,
        // so main playback is playing when the clip opens.
        onMain { app.graph.playback.pause() }
        ringsInView(app)
        onMain { app.graph.playback.toggle() }
        // From here the clock moves only when the test advances it.
        mainClock.autoAdvance = false
        // The mini player may cover the ring: its click action is used.
        onAllNodes(hasTestTag("home.clips.ring")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        playingClip(app)
        frames()
        // The heard clip goes last; main playback waits under the clip.
        val deck = app.graph.stories.ui.deck.map { it.code }
        // The heard clip sorts last; with more than one clip the taps below have a next clip to go
        // to.
        assertEquals("p1e1-c1", deck.last())
        assertTrue(deck.size > 1)
        // Main playback was playing before the tap and is paused now.
        assertFalse(onMain { app.graph.playback.now!!.playing })
        assertTrue(shows("clips.root"))
        // Kept so the right tap can be checked to land on first + 1 and the left tap back on
        // first.
        val first = app.graph.stories.ui.index

        // A tap on the right half goes on, on the left half back; a press holds.
        onNodeWithTag("clips.stage").performTouchInput { click(centerRight.copy(x = width * 0.9f)) }
        playingClip(app, first + 1)
        frames()
        onNodeWithTag("clips.stage").performTouchInput { click(centerLeft.copy(x = width * 0.1f)) }
        playingClip(app, first)
        frames()
        // A press without release: the phase goes to HELD while down, and back to PLAYING after
        // up().
        onNodeWithTag("clips.stage").performTouchInput { down(center) }
        waitUntil(timeoutMillis = 5_000) { mainClock.advanceTimeByFrame(); app.graph.stories.ui.phase == ClipPhase.HELD }
        onNodeWithTag("clips.stage").performTouchInput { up() }
        playingClip(app)
        frames()

        // The close button leaves the takeover, back to Home, and main playback goes on.
        onNodeWithTag("clips.close").performClick()
        frames()
        assertFalse(app.graph.stories.viewerOpen)
        // Closing resumes the main playback the clip had paused.
        assertTrue(onMain { app.graph.playback.now!!.playing })
        onMain { app.graph.playback.pause() }
        // The clock runs on its own again so Home can settle before the takeover is checked gone.
        mainClock.autoAdvance = true
        waitForIdle()
        assertFalse(shows("clips.root"))
        assertTrue(shows("home.clips.ring"))
    }

    @Test
    fun backAndASwipeDownCloseTheViewer() = withApp { app ->
        ringsInView(app)
        mainClock.autoAdvance = false
        onAllNodes(hasTestTag("home.clips.ring")).onFirst().performClick()
        playingClip(app)
        frames()
        // Escape is the desktop's back.
        assertTrue(onMain { app.back.back() })
        frames()
        assertFalse(app.graph.stories.viewerOpen)

        onAllNodes(hasTestTag("home.clips.ring")).onFirst().performClick()
        playingClip(app)
        frames()
        // A downward swipe on the stage closes the viewer as well.
        onNodeWithTag("clips.stage").performTouchInput { swipeDown() }
        frames()
        assertFalse(app.graph.stories.viewerOpen)
    }

    @Test
    fun aClipLinkShowsTheClipPageWhosePlayOpensTheViewerAndClosingComesBack() = withApp { app ->
        app.graph.links.post(LinkRequest(Screen.Clip("p1e1-c1"), null))
        // The clip page is up once the speaker's name from the seed appears.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Ada Stone")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Good morning, this is the Morning Brief.", substring = true).assertExists()
        mainClock.autoAdvance = false
        onNodeWithTag("clip.play").performClick()
        playingClip(app)
        frames()
        onNodeWithTag("clips.close").performClick()
        frames()
        mainClock.autoAdvance = true
        waitForIdle()
        assertFalse(shows("clips.root"))
        // Closing returns to the clip page, not to Home.
        onNodeWithText("Ada Stone").assertExists()
    }

    @Test
    fun theLibraryClipsSegmentAsksAGuestToSignIn() = withApp { app ->
        onNodeWithTag("tab.library").performClick()
        waitUntil(timeoutMillis = 10_000) { shows("library.tab.more") }
        onNodeWithTag("library.tab.more").performClick()
        waitForIdle()
        onNodeWithText("Clips").performClick()
        waitForIdle()
        // A fresh app is signed out, so the Clips segment shows a sign-in prompt instead of rows.
        onNodeWithText("Sign in to see your clips.").assertExists()
        onNodeWithText("Sign in").performClick()
        // Sign in goes to the site opener, so the test waits until the RecordingOpener has a path.
        waitUntil(timeoutMillis = 5_000) { (app.siteOpener as RecordingOpener).opened.isNotEmpty() }
    }
}
