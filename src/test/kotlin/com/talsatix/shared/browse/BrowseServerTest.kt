/*
 * Runs the browse and search request builders and parsers against the stub server. Each test
 * builds a request, sends it through HttpSyncTransport, and parses the body with the server
 * origin. The tests cover cursor paging over a country's stations, podcast hub facets and pages,
 * search facets and sorting, and parsers refusing bodies of the wrong shape.
 */
package com.talsatix.shared.browse

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.search.FilterKind
import com.talsatix.shared.search.SearchOptions
import com.talsatix.shared.search.SearchSort
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.search.parseSearchPage
import com.talsatix.shared.search.searchPageRequest
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File

class BrowseServerTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private lateinit var origin: String
    private lateinit var transport: HttpSyncTransport

    @BeforeEach
    fun start() {
        // The server starts on a free port before each test, and the transport is built for that
        // port.
        origin = "http://127.0.0.1:${server.start(0)}"
        transport = HttpSyncTransport(origin)
    }

    @AfterEach
    fun stop() = server.stop()

    /**
     * Casts the answer to Http, so an unreachable server fails the test at this cast.
     */
    private fun body(r: SyncRequest) = (transport.exchange(r) as SyncAnswer.Http).body

    @Test
    fun countryWindowsFollowTheirCursorsToTheEnd() {
        // The request is rebuilt with limit 2 added to its query, so the three German stations
        // need a second window.
        val first = parseCountryWindow(body(countryWindowRequest("de", null, null).let { SyncRequest(it.who, it.method, it.path, it.query!! + ("limit" to "2"), null, false) }), origin)!!
        assertEquals(3, first.total)
        assertTrue(first.hasMore)
        // Following the cursor gives the last window, which has no further cursor; both windows
        // together hold all three stations.
        val second = parseCountryWindow(body(countryWindowRequest("de", first.nextCursor, null)), origin)!!
        assertFalse(second.hasMore)
        assertNull(second.nextCursor)
        assertEquals(setOf("s1", "s2", "s3"), (first.stations + second.stations).map { it.id }.toSet())
    }

    @Test
    fun hubTabsAndFacetsComeBackAsShowsOrCountRows() {
        // The genre facet list, without a key, comes back as count rows and no shows.
        val facets = parsePodcastHub(body(podcastHubRequest("genres", null, 1)), "genres", false, origin)!!
        assertTrue(facets.shows.isEmpty())
        val jazz = facets.rows.first { it.key == "jazz" }
        // hubArg joins the tab and the key; splitting the result gives the tab back for the
        // request, and the page total matches the row's count.
        val page = parsePodcastHub(body(podcastHubRequest(splitHubArg(hubArg("genres", jazz.key)).first, jazz.key, 1)), "genres", true, origin)!!
        assertEquals(listOf("jazz-notes"), page.shows.map { it.slug })
        assertEquals(jazz.count, page.total)
        assertEquals("genres" to "jazz", splitHubArg(hubArg("genres", "jazz")))
        // An argument without a key splits to a null key.
        assertEquals("trending" to null, splitHubArg("trending"))
    }

    @Test
    fun searchFacetsNarrowTheRowsAndSortOrdersThem() {
        val all = parseSearchPage(body(searchPageRequest("jazz", SearchTab.ALL)!!), origin, SearchTab.ALL)!!
        // The All tab's country facets list the values seen in the results.
        val countries = all.facets.of(FilterKind.COUNTRY).map { it.value }.toSet()
        assertEquals(setOf("de", "us"), countries)
        val us = parseSearchPage(body(searchPageRequest("jazz", SearchTab.RADIO, 1, SearchOptions().withFilter(FilterKind.COUNTRY, "us"))!!), origin, SearchTab.RADIO)!!
        // Filtering by country "us" leaves only s8; sorting by popularity puts s8 ahead of s2.
        assertEquals(listOf("s8"), us.rows.map { it.id })
        val popular = parseSearchPage(body(searchPageRequest("jazz", SearchTab.RADIO, 1, SearchOptions(SearchSort.POPULARITY))!!), origin, SearchTab.RADIO)!!
        assertEquals(listOf("s8", "s2"), popular.rows.map { it.id })
    }

    @Test
    fun hubAndPageParsersRefuseBrokenBodies() {
        val genre = parseGenrePage(body(genrePageRequest("jazz", 1, null)), origin)!!
        assertEquals(2, genre.stationCount)
        assertFalse(genre.hasNext)
        // A genre body with only a slug, a radio hub given as an array, and a countries field that
        // is a number are all refused.
        assertNull(parseGenrePage("""{"slug": "jazz"}""", origin))
        assertNull(parseRadioHub("[]", origin))
        assertNull(parseCountries("""{"countries": 3}"""))
        // A string that is not a slug gives no network request, while the output of networkSlug
        // for the same kind of name is accepted.
        assertEquals(null, networkRequest("Not A Slug", null))
        val net = parseNetworkPage(body(networkRequest(networkSlug("Ada Stone")!!, null)!!), origin)!!
        // Only the host of the network's website is kept.
        assertEquals("adastone.example", net.websiteHost)
    }
}
