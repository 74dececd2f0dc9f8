/*
 * Exercises SearchController with the shared direct executors, a RecentStore backed by a plain
 * list, and a device-side LocalStationRows. Reachability is a field the test can flip. Suggestions
 * put the device row ahead of the server's, and submitting stores the query as a recent. Going
 * DOWN keeps suggestions to the device row only. A results page built with a RadioBrowser fallback
 * fills both its rows and its directory rows.
 */
package com.talsatix.app.search

import com.talsatix.app.home.StandIn
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.sync.Reachability
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SearchControllerTest {
    private val stand = StandIn()
    private var reach = Reachability.ONLINE
    private val stored = mutableListOf<String>()
    private val recents = object : RecentStore {
        override fun load(): List<String> = stored.toList()
        override fun save(list: List<String>) { stored.clear(); stored += list }
    }
    /**
     * Matches when the query is a lowercase-insensitive prefix of "jazz": "JA" and "jazz" match,
     * "jazzy" does not, and an empty query also matches.
     */
    private val local = LocalStationRows { q, _ ->
        if ("jazz".startsWith(q.lowercase())) listOf(SearchRow(ResultKind.STATION, "local-1", "spree-jazz", "Spree Jazz (device)", null, "", "")) else emptyList()
    }

    /**
     * The scheduling lambda runs each task at once and returns an empty lambda, so scheduled work
     * is done before the controller call returns.
     */
    private fun search(rb: RbFallback = NoRbFallback) = SearchController(
        stand.transport, recents, direct, direct, direct, { _, r -> r.run(); {} }, { reach }, { 0L }, quiet,
        stand.origin, local, rb,
    )

    @AfterEach
    fun stop() = stand.stop()

    @Test
    fun typingSuggestsLocalRowsFirstThenTheServersAndSubmittingKeepsARecent() {
        val c = search()
        c.load()
        c.onInput("jazz")
        assertEquals(SuggestStatus.READY, c.ui.status)
        assertEquals("local-1", c.ui.suggestions.first().id)
        assertTrue(c.ui.suggestions.any { it.slug == "brooklyn-jazz" })
        assertTrue(c.ui.suggestions.none { it.kind == ResultKind.BOOK })
        assertEquals("jazz", c.submit())
        assertEquals(listOf("jazz"), stored)
        c.clearRecent()
        assertTrue(stored.isEmpty())
    }

    @Test
    fun offlineSuggestionsComeFromTheDeviceOnly() {
        // Set before the controller is built, so its reachability lambda reads DOWN from the first
        // call.
        reach = Reachability.DOWN
        val c = search()
        c.onInput("jazz")
        assertEquals(listOf("local-1"), c.ui.suggestions.map { it.id })
        assertTrue(stand.statuses.isEmpty())
    }

    @Test
    fun resultsPageThroughTabsAndFacetsAndAskTheDirectoryWhenFewStationsMatch() {
        val rb = SourceRbFallback(RadioBrowserSource(stand.origin), null) { }
        val r = search(rb).resultsFor("jazz", SearchTab.ALL)
        r.open()
        assertEquals(ResultsStatus.READY, r.ui.status)
        assertTrue(r.ui.rows.isNotEmpty())
        assertTrue(r.ui.radioBrowser.isNotEmpty())
        r.selectTab(SearchTab.RADIO)
        assertTrue(r.ui.rows.all { it.kind == ResultKind.STATION })
    }
}
