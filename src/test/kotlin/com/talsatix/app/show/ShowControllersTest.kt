package com.talsatix.app.show

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.show.ShowSort
import com.talsatix.shared.store.StoredScreen
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.Executor

/** The podcast page (J33, J34) and the episode page (J40) against the stand-in server. */
class ShowControllersTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    /**
     * Runs each task at once on the calling thread, so no call leaves work pending.
     */
    private val now = Executor { it.run() }
    private val cache = object : ScreenCache {
        val held = HashMap<String, StoredScreen>()
        // This returns null for a screen that was never put, which makes the controller go to the
        // server.
        override fun read(screen: String) = held[screen]
        // Each put replaces the entry for that screen.
        override fun put(screen: String, etag: String?, body: String) { held[screen] = StoredScreen(etag, body, 0) }
    }

    @AfterEach
    fun stop() = server.stop()

    private val clock = { System.currentTimeMillis() }

    /**
     * The controller gets the inline executor in all three executor slots and a callback that
     * ignores its two arguments.
     */
    private fun show() = ShowController(cache, HttpSyncTransport(origin), now, now, now, clock, { _, _ -> }, origin)

    @Test
    fun aPodcastPageLoadsMoreAndSortsOldestFirst() {
        val c = show()
        c.open("morning-brief")
        assertEquals(ShowState.OK, c.ui.state)
        // The stand-in serves two episodes a page.
        assertEquals(2, c.ui.episodes.size)
        // With two episodes a page, one loadMore brings the list to four ids, newest first.
        c.loadMore()
        val newest = c.ui.episodes.map { it.id }
        assertEquals(4, newest.size)
        c.setSort(ShowSort.OLDEST)
        c.loadMore()
        // If the ids newest first are [a, b, c, d], then after sorting oldest first and loading
        // one more page the list must be exactly [d, c, b, a].
        assertEquals(newest.reversed(), c.ui.episodes.map { it.id })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aRowDrawnBeforeThePageLandsOnComingBackTakesItWhenItLands() = runComposeUiTest {
        // Tasks given to the third executor are queued here instead of run, and land runs them in
        // the order they arrived.
        val landings = ArrayDeque<Runnable>()
        val c = ShowController(cache, HttpSyncTransport(origin), now, now, { landings += it }, clock, { _, _ -> }, origin)
        val land = { while (landings.isNotEmpty()) landings.removeFirst().run() }
        c.open("morning-brief")
        land()
        // The episode is taken from the fully landed first page, before the controller is closed.
        val episode = c.ui.episodes.last()
        // Left for another page and come back to: the rows are drawn again before page 1 lands.
        c.close()
        c.open("morning-brief")
        // queueItem returns null until the episode's page has landed again.
        setContent { Text(if (c.queueItem(episode) != null) "playable" else "waiting") }
        onNodeWithText("waiting").assertExists()
        // The text can only change to "playable" if the page landing causes the Text to recompose.
        runOnUiThread { land() }
        onNodeWithText("playable").assertExists()
    }

    @Test
    fun anUnknownPodcastIsNotFound() {
        val c = show()
        c.open("no-such-show")
        // An unknown slug leaves the controller in NOT_FOUND and not in an error or loading state.
        assertEquals(ShowState.NOT_FOUND, c.ui.state)
    }

    @Test
    fun anEpisodePagePlaysItsMediaAndSharesFromATime() {
        val c = EpisodeController(cache, HttpSyncTransport(origin), now, now, now, clock, { _, _ -> }, origin)
        c.open("morning-brief", "morning-brief-2")
        // If the page loaded no record, the !! makes the test fail here.
        val record = c.ui.record!!
        assertEquals("p1e2", record.episode.id)
        assertTrue(c.queueItem()!!.source.endsWith("/media/podcasts/morning-brief/2.mp3"))
        // Shared from 83.45 s: whole seconds.
        assertTrue(c.shareUrl(record, 83_450).endsWith("/podcast/morning-brief/morning-brief-2?t=83"))
    }
}
