/*
 * Tests CatalogController against the seeded StubServer reached through StandIn's transport, with
 * a map-backed HomeSettings, inline executors and a clock fixed at 1_000. Each test builds a
 * controller with home(), calls open() first, then drives setMedia or setWave and reads state. The
 * saved map shows what the controller persisted, under "home.media" and "home.wave". stop() shuts
 * the server after each test.
 */
package com.talsatix.app.home

import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.ShelfId
import com.talsatix.shared.store.StoredPosition
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CatalogControllerTest {
    /**
     * JUnit 5 makes a new instance for each test method, so each test starts its own server on a
     * free port.
     */
    private val stand = StandIn()
    /**
     * Backs settings below, so tests can assert on the keys the controller wrote.
     */
    private val saved = mutableMapOf<String, String>()
    private val settings = object : HomeSettings {
        override fun get(key: String): String? = saved[key]
        override fun put(key: String, value: String) { saved[key] = value }
        // No book has a stored position here.
        override fun bookPosition(bookId: String): StoredPosition? = null
    }

    @AfterEach
    fun stop() = stand.stop()

    /**
     * Three inline executors make open() finish its work before it returns. Passing a lambda
     * replaces StandIn's transport, as the offline test does.
     */
    private fun home(transport: com.talsatix.shared.sync.SyncTransport = stand.transport) =
        CatalogController(MemCache(), settings, transport, direct, direct, direct, { 1_000L }, quiet, stand.origin)

    @Test
    fun homeFeedShowsTheRadioBlocksAndTheMediaFilterNarrowsIt() {
        val c = home()
        c.open()
        // READY right after open(), with no wait, because every executor runs inline.
        assertEquals(HomeStatus.READY, c.state.status)
        val kinds = c.state.blocks.map { it::class }.toSet()
        assertTrue(HomeBlock.Hero::class in kinds && HomeBlock.Chart::class in kinds && HomeBlock.World::class in kinds)
        c.setMedia(MediaFilter.PODCASTS)
        assertTrue(c.state.blocks.isNotEmpty())
        // Under PODCASTS, every block must be a Shelf and every card id must start with
        // "podcast:".
        assertTrue(c.state.blocks.all { it is HomeBlock.Shelf && it.cards.all { card -> card.id.startsWith("podcast:") } })
        // The filter is kept for the next start.
        assertEquals(MediaFilter.PODCASTS.wire, saved["home.media"])
    }

    @Test
    fun aWaveIsKeptAndBringsItsSurfCardAndThePodcastFilterShowsTheClips() {
        val c = home()
        c.open()
        c.setWave("hype")
        assertEquals("hype", c.state.wave)
        assertEquals("hype", saved["home.wave"])
        assertTrue(c.state.surfArt != null)
        // An unknown wave is ignored, so state keeps "hype".
        c.setWave("no-such-wave")
        assertEquals("hype", c.state.wave)
        c.setMedia(MediaFilter.PODCASTS)
        assertTrue(c.state.blocks.any { it is HomeBlock.Shelf && it.id == ShelfId.CLIPS && it.clips.isNotEmpty() })
    }

    @Test
    fun noAnswerWithNothingHeldIsOffline() {
        // The server never answers and MemCache starts empty, so nothing can be shown.
        val c = home { SyncAnswer.Unreachable(UnreachableReason.CONNECTION) }
        c.open()
        assertEquals(HomeStatus.OFFLINE, c.state.status)
        assertTrue(c.state.blocks.isEmpty())
    }
}
