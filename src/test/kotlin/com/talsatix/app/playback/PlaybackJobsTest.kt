// The playback jobs through the real program: DesktopApp over the stand-in server, the desktop
// player and the stand-in recorder as the start joins them, screens driven headless. Playback is
// paused before a screen is touched, since a playing item keeps Compose busy.
package com.talsatix.app.playback

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.player.GuideRecordTarget
import com.talsatix.app.ui.StationBadge
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.player.isRecording
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.ROUTES
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubAnswer
import com.talsatix.stubs.server.StubRoutes
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalTestApi::class)
class PlaybackJobsTest {
    /**
     * JUnit makes one instance per test, so each test gets its own home folder, and withApp
     * deletes it when done.
     */
    private val home: File = Files.createTempDirectory("playback").toFile()

    /**
     * Starts a server on a free port with the given routes and composes the app in a 400 by 800
     * box. Cleanup runs in order: stop playback on the UI thread, close the app, and wait up to 5
     * s for app.graph.io to finish. Only then are the server stopped and the home folder deleted.
     */
    private fun withApp(routes: List<StubRoutes> = ROUTES, block: ComposeUiTest.(DesktopApp) -> Unit) = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")), routes)
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", home)
        try {
            setContent { Box(Modifier.size(400.dp, 800.dp)) { app.Content() } }
            block(app)
        } finally {
            runOnUiThread { app.graph.playback.stop() }
            app.close()
            app.graph.io.awaitTermination(5, TimeUnit.SECONDS)
            server.stop()
            home.deleteRecursively()
        }
    }

    /**
     * Searches the unmerged tree, so tags on nodes merged into a parent are still found.
     */
    private fun ComposeUiTest.shows(tag: String) =
        onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Lists only non-empty files under home/recordings. orEmpty covers a folder that does not
     * exist yet, where listFiles returns null.
     */
    private fun recordings() = File(home, "recordings").listFiles().orEmpty().filter { it.length() > 0 }

    /**
     * Builds episode n of the show with its id from playableId, a stream URL on the app's own
     * origin and a 1_200_000 ms (20 min) duration.
     */
    private fun episode(app: DesktopApp, n: Int) = PlayableItem(
        playableId(PlayableKind.PODCAST_EPISODE, "p1e$n"), PlayableKind.PODCAST_EPISODE, "Morning Brief #$n",
        "${app.graph.origin}/media/podcasts/morning-brief/$n.mp3", durationMs = 1_200_000,
        ref = PlayableRef(RecordKind.EPISODE, "p1e$n", "p1", "morning-brief", "morning-brief-$n"),
    )

    /** Plays [item] through the player and pauses it once its stream answered. */
    private fun ComposeUiTest.playPaused(app: DesktopApp, item: PlayableItem) {
        // Plays a one-item queue from index 0 and waits until it plays without buffering. toggle()
        // then pauses it, and each step runs on the UI thread.
        runOnUiThread { app.graph.playback.play(listOf(item), 0) }
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.now?.let { it.playing && !it.buffering } == true }
        runOnUiThread { app.graph.playback.toggle() }
    }

    @Test
    fun theMenusRecordRowRecordsTheStationAndTheRecPillStopsIt() = withApp { app ->
        // J89: the station opened by link plays; the menu's record row starts the recorder.
        app.graph.links.post(LinkRequest(Screen.PlayStation("berlin-pop"), null))
        // Paused once the opening has seen it play, so the opening ends as done.
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.now?.playing == true && app.graph.stationOpener.opening == null }
        runOnUiThread { app.graph.playback.toggle() }
        waitUntil(timeoutMillis = 5_000) { shows("np.more") }
        onNodeWithTag("np.more").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Record this station")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Record this station")).performClick()
        // A recording file counts once its name starts with the station slug and a space and it
        // holds bytes.
        waitUntil(timeoutMillis = 10_000) { recordings().any { it.name.startsWith("berlin-pop ") } }
        // The live pill shows the REC badge; tapping it stops the recording.
        waitUntil(timeoutMillis = 5_000) { shows("station-badge-recording") }
        // The pill's content description names both the recording state and LIVE, so this tap
        // lands on the recording pill.
        onNode(hasContentDescription("Recording, LIVE")).performClick()
        waitUntil(timeoutMillis = 5_000) { !shows("station-badge-recording") }
        // The recording is ready in Library ▸ More ▸ Recordings and plays from its file.
        assertTrue(app.back.back())
        onNodeWithTag("tab.library").performClick()
        onNodeWithTag("library.tab.more").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Recordings")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Recordings")).performClick()
        waitUntil(timeoutMillis = 5_000) { shows("recordings.ready") }
        onNodeWithTag("recordings.ready").performClick()
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.nowItem()?.let(::isRecording) == true }
    }

    @Test
    fun eachPlayCountsInTheYouTabsHistoryWithoutLeavingIt() = withApp { app ->
        // J119 and J57: the library card's History count follows the plays while the You tab shows.
        onNodeWithTag("tab.you").performClick()
        // Both texts must be on one merged node, so the History card has to show the count itself,
        // 0 before any play.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("History") and hasText("0")).fetchSemanticsNodes().isNotEmpty() }
        playPaused(app, episode(app, 1))
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("History") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        playPaused(app, episode(app, 2))
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("History") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPlayedEpisodeStandsInTheHistoryByItsTitleAndPlaysFromThere() = withApp { app ->
        // J57: the history row of an episode names it and plays it again.
        playPaused(app, episode(app, 2))
        // Stops playback before the Library screens are touched.
        runOnUiThread { app.graph.playback.stop() }
        onNodeWithTag("tab.library").performClick()
        onNodeWithTag("library.tab.more").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("History")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("History")).performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Morning Brief #2")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Morning Brief #2")).performClick()
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.nowItem()?.id == episode(app, 2).id }
    }

    @Test
    fun aGuideShowIsScheduledThenRecordedForItsSpan() = withApp { app ->
        // J104: a show starting shortly is scheduled, records when it starts and is ready after its span.
        val now = System.currentTimeMillis()
        val show = GuideRecordTarget(
            "s2", "spree-jazz", "Spree Jazz", null, "${app.graph.origin}/stream/spree-jazz", "show-1", "Night Jazz",
            now + 1_000, now + 3_000,
        )
        val recorder = app.graph.recorder
        // Opens the show and reads the badge and the upcoming list in one UI-thread call, and
        // returns them as a pair.
        val scheduled = runOnUiThread {
            recorder.openShow(show)
            recorder.of("spree-jazz") to recorder.upcoming
        }
        // Right after opening, the station shows SCHEDULED and the upcoming list holds exactly
        // this show.
        assertEquals(StationBadge.SCHEDULED to listOf(show), scheduled)
        waitUntil(timeoutMillis = 5_000) { runOnUiThread { recorder.of("spree-jazz") } == StationBadge.RECORDING }
        waitUntil(timeoutMillis = 10_000) { runOnUiThread { recorder.ready.any { it.item.title == "Night Jazz" } } }
        // Once the recording is ready the station badge goes back to NONE.
        assertEquals(StationBadge.NONE, runOnUiThread { recorder.of("spree-jazz") })
    }

    @Test
    fun theChosenSkipLengthIsWhatSkipMovesBy() = withApp { app ->
        // J80: skip back set to 30 s on the You tab's Playback card.
        onNodeWithTag("tab.you").performClick()
        // The Skip back control starts at 0:15. Choosing 0:30 must then reach app.graph.skip.
        val back = hasContentDescription("Skip back") and hasStateDescription("0:15")
        waitUntil(timeoutMillis = 5_000) { onAllNodes(back).fetchSemanticsNodes().isNotEmpty() }
        onNode(back).performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasContentDescription("0:30")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasContentDescription("0:30")).performClick()
        waitUntil(timeoutMillis = 5_000) { app.graph.skip.lengths().back == 30 }
        playPaused(app, episode(app, 1))
        runOnUiThread {
            app.graph.playback.seekTo(100_000, SeekBy.SLIDER)
            app.graph.playback.skip(SkipDir.BACK)
        }
        // Seeking to 100_000 ms and skipping back 30 s gives 100_000 − 30_000 = 70_000.
        assertEquals(70_000, runOnUiThread { app.graph.playback.positionMs() })
    }

    @Test
    fun theAutoUpNextSwitchFillsTheQueueTailFromTheLibrary() = withApp { app ->
        // J82: a followed show's episode left part way is offered to resume after what plays.
        val record = entityRecordOf(RecordKind.SHOW, "p1", "morning-brief", "Morning Brief", null, null)
        // Writes the subscription on the io executor, and get() blocks until it is stored before
        // the latest list is asked for.
        app.graph.io.submit { app.graph.store.setSubscription(AccountId.DEVICE, "p1", true, "morning-brief", record) }.get()
        // onShown starts loading the latest episodes, and the wait holds until some appear.
        app.graph.latest.onShown()
        waitUntil(timeoutMillis = 10_000) { app.graph.latest.ui.all.isNotEmpty() }
        playPaused(app, episode(app, 2))
        // Episode 2 is left at 60 s, part way through. Episode 1 is then played, so episode 2
        // becomes the one to resume after it.
        runOnUiThread { app.graph.playback.seekTo(60_000, SeekBy.SLIDER) }
        playPaused(app, episode(app, 1))
        onNodeWithTag("tab.you").performClick()
        waitUntil(timeoutMillis = 5_000) { shows("upnext.auto.switch") }
        // Off empties the tail; on fills it again.
        onNodeWithTag("upnext.auto.switch").performScrollTo().performClick()
        // Turning the switch off clears autoUpNext.on and empties the queue tail.
        waitUntil(timeoutMillis = 5_000) { !app.graph.autoUpNext.on && runOnUiThread { app.graph.playback.tailIds() }.isEmpty() }
        onNodeWithTag("upnext.auto.switch").performClick()
        waitUntil(timeoutMillis = 5_000) { "episode:p1e2" in runOnUiThread { app.graph.playback.tailIds() } }
        val queue = runOnUiThread { app.graph.playback.queue.map { it.mediaId } }
        // The playing episode 1 stays first, and the refilled episode 2 sits somewhere after it.
        assertEquals("episode:p1e1", queue.first())
        assertTrue("episode:p1e2" in queue.drop(1))
    }

    @Test
    fun anUnreachableStreamShowsTheFailureWithRetry() = withApp(
        listOf(StubRoutes { req, _ -> if (req.path == "/stream/berlin-pop") StubAnswer.status(503) else null }) + ROUTES,
    ) { app ->
        app.graph.links.post(LinkRequest(Screen.PlayStation("berlin-pop"), null))
        // Waits for the player's error flag, then for the message, and checks that the retry
        // control shows.
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.now?.error == true }
        waitUntil(timeoutMillis = 5_000) {
            onAllNodes(hasText("This station has no stream to play.")).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(shows("np.status.retry"))
    }
}
