/*
 * Tests search rules: normalizeQuery trims, collapses and grades a query, searchPageRequest builds
 * a query map only for usable queries, the recent list keeps each query once at the front within a
 * bound, SearchOptions holds the sort and filters, and parseSearchPage keeps rows that suit a tab
 * and resolves images against the origin.
 */
package com.talsatix.shared.search

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SearchRulesTest {
    @Test
    fun queriesAreTrimmedCollapsedAndBounded() {
        // A tab and repeated spaces collapse to single spaces.
        assertEquals(NormalizedQuery("jazz radio", QueryStatus.OK), normalizeQuery("  jazz \t  radio "))
        assertEquals(QueryStatus.EMPTY, normalizeQuery("   ").status)
        // One character is too short; QUERY_MAX plus one is too long.
        assertEquals(QueryStatus.TOO_SHORT, normalizeQuery(" j ").status)
        assertEquals(QueryStatus.TOO_LONG, normalizeQuery("x".repeat(QUERY_MAX + 1)).status)
        // A too-short query yields no request.
        assertNull(searchPageRequest("j", SearchTab.ALL))
    }

    @Test
    fun recentListPutsTheQueryFirstOnceAndSurvivesStorage() {
        // "Jazz" matches "jazz" regardless of case, and the new spelling replaces it at the front.
        val list = rememberRecent(listOf("rock", "Jazz", "news"), "jazz")
        assertEquals(listOf("jazz", "rock", "news"), list)
        // A full list stays at RECENT_MAX after adding one.
        assertEquals(RECENT_MAX, rememberRecent((1..RECENT_MAX).map { "q$it" }, "new").size)
        assertEquals(list, decodeRecent(encodeRecent(list)))
        // Broken or missing storage gives an empty list.
        assertEquals(emptyList<String>(), decodeRecent("{not json"))
        assertEquals(emptyList<String>(), decodeRecent(null))
    }

    @Test
    fun facetFiltersGoIntoTheRequestAndClearTogether() {
        val o = SearchOptions(SearchSort.POPULARITY, verified = true)
            .withFilter(FilterKind.COUNTRY, "de").withFilter(FilterKind.GENRE, "jazz").withFilter(FilterKind.GENRE, null)
        assertEquals(1, o.filterCount)
        val q = searchPageRequest("  berlin ", SearchTab.RADIO, 2, o)!!.query!!
        // q is normalized, page and the default limit 20 are added, popularity is sent as
        // "popular" and verified as "1", and only set filters appear.
        assertEquals(mapOf("q" to "berlin", "tab" to "radio", "page" to "2", "limit" to "20", "sort" to "popular", "verified" to "1", "country" to "de"), q)
        // cleared drops the filters but keeps the sort.
        assertEquals(0, o.cleared().filterCount)
        assertEquals(SearchSort.POPULARITY, o.cleared().sort)
    }

    @Test
    fun resultsPageKeepsTheTabsKindsAndRefusesABrokenBody() {
        val body = """{"total": 3, "rows": [
            {"kind": "station", "id": "s2", "slug": "spree-jazz", "title": "Spree Jazz", "image": "/img/s.png", "verified": true},
            {"kind": "podcast", "id": "p2", "slug": "jazz-notes", "title": "Jazz Notes"},
            {"kind": "video", "id": "v1", "title": "?"}],
            "facets": {"genre": [{"label": "Jazz", "value": "jazz"}]}}"""
        val radio = parseSearchPage(body, "http://h", SearchTab.RADIO)!!
        // RADIO keeps only the station; ALL keeps the station and podcast but still drops the
        // unknown video kind.
        assertEquals(listOf("s2"), radio.rows.map { it.id })
        // A relative image path resolves against the origin.
        assertEquals("http://h/img/s.png", radio.rows[0].image)
        assertEquals(listOf(Facet("Jazz", "jazz")), radio.facets.of(FilterKind.GENRE))
        assertEquals(listOf("s2", "p2"), parseSearchPage(body, "http://h", SearchTab.ALL)!!.rows.map { it.id })
        // A body without rows, or not JSON, is refused.
        assertNull(parseSearchPage("""{"total": 1}""", "o", SearchTab.ALL))
        assertNull(parseSearchPage("nope", "o", SearchTab.ALL))
    }
}
