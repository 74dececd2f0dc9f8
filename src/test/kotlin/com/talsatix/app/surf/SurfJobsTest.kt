// Surf through SurfController against the stand-in server: the feed of a wave, the settled page
// playing, like and not-for-me, the auto-advance switch, and the move to the next page when a
// page has had its time.
package com.talsatix.app.surf

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.home.HomeSettings
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.taste.SignalSender
import com.talsatix.app.taste.TasteRepository
import com.talsatix.app.taste.TasteSettings
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoredPosition
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.Reachability
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import java.io.File
import java.util.concurrent.Executor
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Drives SurfController with inline executors and a clock set by hand, so each step finishes
 * within the call that starts it.
 */
class SurfJobsTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val transport = HttpSyncTransport(origin)
    /**
     * Runs each task inline, so feed loads and plays end before the call returns.
     */
    private val direct = Executor { it.run() }
    private val quiet: (String, String) -> Unit = { _, _ -> }
    /**
     * A single map backs both HomeSettings and TasteSettings, so a key written through one can be
     * read through the other and checked here directly.
     */
    private val stored = mutableMapOf<String, String>()
    private val settings = object : HomeSettings {
        override fun get(key: String): String? = stored[key]
        override fun put(key: String, value: String) { stored[key] = value }
        // No book has a stored position.
        override fun bookPosition(bookId: String): StoredPosition? = null
    }
    private val tasteSettings = object : TasteSettings {
        override fun get(key: String): String? = stored[key]
        override fun put(key: String, value: String): Boolean { stored[key] = value; return true }
    }
    /**
     * An in-memory screen cache that stores every screen with a time of 0.
     */
    private val cache = object : ScreenCache {
        val screens = mutableMapOf<String, StoredScreen>()
        override fun read(screen: String): StoredScreen? = screens[screen]
        override fun put(screen: String, etag: String?, body: String) { screens[screen] = StoredScreen(etag, body, 0L) }
    }
    /**
     * Keeps each item list that Surf hands to the play callback given to enter.
     */
    private val played = mutableListOf<List<PlayableItem>>()
    /**
     * The value read by SurfController's clock lambda; tests move it forward by hand to pass a
     * page's time.
     */
    private var now = 0L

    @AfterEach
    fun stop() = server.stop()

    private fun surf(): SurfController {
        val tastes = TasteRepository(tasteSettings, direct, quiet)
        // A fixed Random(1) and an always-online reachability keep the sender's behaviour the same
        // on every run.
        val signals = SignalSender(
            transport, direct, direct, { AccountId.DEVICE }, { Reachability.ONLINE }, { 0L }, Random(1), quiet, quiet,
        )
        // enter runs at once for the "pulse" wave, and with inline executors the feed has loaded
        // by the time surf() returns.
        return SurfController(
            cache, settings, transport, direct, direct, direct, { 0L }, quiet, tastes, signals, { now },
            { true }, SurfMemoryStore(tasteSettings, direct, { 0L }, quiet), origin,
        ).also { c -> c.enter(MediaFilter.ALL, "pulse", emptyList()) { items, _ -> played += items } }
    }

    @Test
    fun theWaveFeedLoadsAndTheSettledPagePlays() {
        val c = surf()
        // Inline loading means the feed has already arrived here.
        assertFalse(c.ui.loading)
        assertTrue(c.ui.pages.isNotEmpty())
        // Settling on page 0 makes it play, which adds to played.
        c.settle(0)
        assertTrue(played.isNotEmpty())
    }

    @Test
    fun likeAndNotForMeMarkThePageAndAutoAdvanceIsStored() {
        val c = surf()
        c.settle(0)
        // Picks are kept by station, so the feed asked next leaves out a station turned down.
        val station = c.ui.pages.first().stationId!!
        c.like()
        assertTrue(station in c.ui.liked)
        // The page is settled again before it is marked not-for-me.
        c.settle(0)
        c.notForMe()
        assertTrue(station in c.ui.nope)
        // A single toggle turned auto-advance off, so it began on; the off state is stored as "0"
        // under surf.auto.v1.
        c.toggleAuto()
        assertEquals("0", stored["surf.auto.v1"])
        assertFalse(c.ui.advance.on)
    }

    @Test
    fun aPagePlayedToTheEndOfItsTimeMovesOnToTheNext() {
        val c = surf()
        c.settle(0)
        // The first item of the latest list handed to the player.
        val item = played.last().first()
        // Reports that item as playing, which is what lets the page's time count.
        c.onNow(NowState(item.id, item.kind, item.title, playing = true))
        // Moves the controller's clock on by 120 s, which the test treats as the end of the page's
        // time.
        now += 120_000
        // tickAdvance reads the clock and starts a move from page 0 to page 1.
        c.tickAdvance()
        assertEquals(0, c.ui.advance.moveFrom)
        assertEquals(1, c.ui.advance.moveTo)
    }
}
