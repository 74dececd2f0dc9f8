/*
 * Drives BrowseController through each browse page with direct executors and a clock held in now,
 * so every open has run to its end before the asserts. StandIn supplies the default transport, its
 * origin and the list of HTTP statuses it answered, which the cache test reads. A test can pass
 * its own transport lambda instead to force no answer, a server error or a later recovery. All
 * controllers a test builds share one MemCache, which is how a second controller finds the first
 * one's copy.
 */
package com.talsatix.app.browse

import com.talsatix.app.home.MemCache
import com.talsatix.app.home.StandIn
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BrowseControllerTest {
    private val stand = StandIn()
    /**
     * now starts at 1,000,000 ms and is read by both the cache and the controller, so moving it
     * ages every stored copy.
     */
    private var now = 1_000_000L
    private val cache = MemCache { now }

    private fun controller(transport: SyncTransport = stand.transport) =
        BrowseController(cache, transport, direct, direct, direct, { now }, quiet, stand.origin)

    @AfterEach
    fun stop() = stand.stop()

    @Test
    fun radioTabShowsTrendingStationsAndGenres() {
        val c = controller()
        c.openHub()
        assertEquals(BrowseState.OK, c.hub.state)
        assertTrue(c.hub.trending.isNotEmpty())
        assertTrue(c.hub.genres.any { it.slug == "jazz" })
    }

    @Test
    fun genreAndCountryPagesListTheirStations() {
        val c = controller()
        c.openGenre("jazz")
        assertEquals(BrowseState.OK, c.genre.state)
        assertEquals(setOf("spree-jazz", "brooklyn-jazz"), c.genre.stations.map { it.slug }.toSet())
        c.openCountries()
        assertTrue(c.countries.groups.flatMap { it.second }.any { it.id == "de" })
        c.openCountry("de")
        // Follows the cursor until the country's stations are all shown.
        while (c.country.hasMore) c.loadMoreCountry()
        assertEquals(c.country.total, c.country.stations.size)
        assertTrue(c.country.stations.all { it.country == "de" })
    }

    @Test
    fun podcastAndBookHubsAndNetworkPagesLoad() {
        val c = controller()
        c.openPodcastHub("trending", null)
        assertEquals(BrowseState.OK, c.podcastHub.state)
        assertTrue(c.podcastHub.shows.isNotEmpty())
        c.openBookHub("all", null)
        assertTrue(c.bookHub.books.isNotEmpty())
        c.openNetwork("ada-stone")
        assertEquals(BrowseState.OK, c.network.state)
        assertTrue(c.network.page!!.shows.isNotEmpty())
    }

    @Test
    fun cachedScreenShowsAtOnceAndRevalidatesWithItsEtagOnlyWhenStale() {
        controller().also { it.openHub() }
        // The first open fetches once, and the status list records a single 200.
        assertEquals(listOf(200), stand.statuses)
        // Fresh copy: shown from the cache, nothing asked.
        val again = controller().also { it.openHub() }
        assertEquals(BrowseState.OK, again.hub.state)
        assertEquals(listOf(200), stand.statuses)
        // Stale copy: asked again with its etag; the unchanged answer is a 304 and the copy stays.
        now += 24 * 3_600_000L
        val later = controller().also { it.openHub() }
        assertEquals(listOf(200, 304), stand.statuses)
        assertEquals(BrowseState.OK, later.hub.state)
        assertTrue(later.hub.trending.isNotEmpty())
    }

    @Test
    fun noAnswerIsOfflineAndAServerErrorIsUnavailable() {
        val offline = controller { SyncAnswer.Unreachable(UnreachableReason.CONNECTION) }
        offline.openHub()
        assertEquals(BrowseState.OFFLINE, offline.hub.state)
        val broken = controller { SyncAnswer.Http(500, "text/plain", null, null, "") }
        broken.openGenre("jazz")
        assertEquals(BrowseState.UNAVAILABLE, broken.genre.state)
        // A failed first page leaves hasMore false, so no further page is asked for.
        assertFalse(broken.genre.hasMore)
    }

    @Test
    fun retryAfterAFailureLoadsThePage() {
        var down = true
        // While down is true every exchange is unreachable. After it flips, requests pass to
        // StandIn's transport, so retry reaches the real answer.
        val c = controller { r -> if (down) SyncAnswer.Unreachable(UnreachableReason.CONNECTION) else stand.transport.exchange(r) }
        c.openCountries()
        assertEquals(BrowseState.OFFLINE, c.countries.state)
        down = false
        c.retry(BrowseLeg.COUNTRIES)
        assertEquals(BrowseState.OK, c.countries.state)
    }
}
