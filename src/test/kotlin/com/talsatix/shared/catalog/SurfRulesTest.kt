/*
 * Checks the surf feed rules as plain functions: which source fills the first pages, how fresh
 * pages are spliced into a feed, when more pages are wanted, which stations the skip lists keep
 * out, how surf cards are parsed and stored, and how sideways drags and wave order behave. Each
 * test builds pages with the helper below and compares ids only, so order and membership are what
 * the assertions pin down.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.taste.DeviceTaste
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SurfRulesTest {
    /**
     * Builds a page whose id and title are both the given id, with a Book play action and the
     * other fields null or false, so only the id matters.
     */
    private fun page(id: String) = SurfPage(id, id, null, null, false, PlayAction.Book(id))

    private fun ids(pages: List<SurfPage>) = pages.map { it.id }

    @Test
    fun firstPagesLeadWithTheWaveThenTheSeed() {
        val seed = listOf(page("book:1"), page("radio:2"))
        // The cached list wins over the fresh one, and the seed pages not already present follow
        // it: radio:2 appears once, so repeats by id are expected to drop.
        val cached = surfFirstPages(listOf(page("radio:1"), page("radio:2")), listOf(page("radio:9")), seed)
        assertEquals(SurfFirstSource.CACHE, cached.source)
        assertEquals(listOf("radio:1", "radio:2", "book:1"), ids(cached.pages))
        // With no cache the fresh list is chosen, then the seed, and with all three empty the
        // source is NONE.
        assertEquals(SurfFirstSource.FRESH, surfFirstPages(emptyList(), listOf(page("radio:9")), seed).source)
        assertEquals(SurfFirstSource.SEED, surfFirstPages(emptyList(), emptyList(), seed).source)
        assertEquals(SurfFirstSource.NONE, surfFirstPages(emptyList(), emptyList(), emptyList()).source)
    }

    @Test
    fun spliceKeepsThePagesUpToTheSettledOne() {
        val feed = listOf(page("a"), page("b"), page("c"))
        val fresh = listOf(page("c"), page("d"))
        // REPLACE keeps the feed up to and including the settled id b, then adds fresh, without
        // repeating c.
        assertEquals(listOf("a", "b", "c", "d"), ids(spliceFeed(feed, "b", fresh, SpliceMode.REPLACE)))
        // With no settled id, REPLACE drops the old feed and only the fresh pages remain.
        assertEquals(listOf("c", "d"), ids(spliceFeed(feed, null, fresh, SpliceMode.REPLACE)))
        // APPEND keeps the whole feed even though the settled id is the first page, adding only d.
        assertEquals(listOf("a", "b", "c", "d"), ids(spliceFeed(feed, "a", fresh, SpliceMode.APPEND)))
        val state = SurfState("pulse", MediaFilter.ALL, feed)
        // With three pages and the reader on a, more is wanted; a load in flight or five extra
        // pages past a both stop the request.
        assertTrue(surfNeedsMore(state, "a"))
        assertFalse(surfNeedsMore(state.copy(loading = true), "a"))
        assertFalse(surfNeedsMore(state.copy(pages = feed + List(5) { page("x$it") }), "a"))
    }

    @Test
    fun skipListKeepsShownAndRefusedStationsOut() {
        // Ten ms past the keep window, so a station shown at time 0 has expired while one shown
        // now is still live.
        val now = SHOWN_KEEP_MS + 10
        // s9 was shown too long ago and is forgotten.
        val memory = EMPTY_SURF_MEMORY.recordShown("s9", 0).recordShown("s1", now).addNope("s2")
        assertEquals(setOf("s1"), memory.liveShown(now))
        // exclude gathers the taste stations, the two middle lists and the live shown ids; nope
        // gathers the last list and refused ids; skip is the union of both.
        val lists = memory.surfLists(DeviceTaste(stations = listOf("s3")), listOf("s4"), listOf("s5"), listOf("s6"), now)
        assertEquals(setOf("s4", "s5", "s3", "s1"), lists.exclude.toSet())
        assertEquals(setOf("s6", "s2"), lists.nope.toSet())
        assertEquals(setOf("s1", "s2", "s3", "s4", "s5", "s6"), lists.skip)
        // Revisiting lets the shown stations back in.
        assertFalse("s1" in memory.surfLists(DeviceTaste(), emptyList(), emptyList(), emptyList(), now, true).skip)

        // Six station cards, s1 to s6, in one body.
        val body = """{"cards": [""" + (1..6).joinToString(",") {
            """{"kind": "station", "imp": "i$it", "station": {"id": "s$it", "slug": "st-$it", "name": "S$it", "stream": "/stream/$it"}}"""
        } + "]}"
        // Cards whose station is in the given set are passed over and the result stops at 3,
        // leaving s3 to s5, whose page ids get a radio: prefix.
        val cards = parseSurfCards(body, "http://127.0.0.1:1", setOf("s1", "s2"), 3)
        assertEquals(listOf("radio:s3", "radio:s4", "radio:s5"), cards.mapNotNull { it.stationSurfPage()?.id })
        // Broken JSON gives an empty list rather than an exception.
        assertTrue(parseSurfCards("{oops", "http://127.0.0.1:1", emptySet(), 3).isEmpty())
        // Memory survives an encode and decode, and a truncated body decodes to the empty memory.
        assertEquals(memory, decodeSurfMemory(memory.encodeSurfMemory()))
        assertEquals(EMPTY_SURF_MEMORY, decodeSurfMemory("{\"shown\": 3"))
    }

    @Test
    fun waveDragCommitsFarOrFastSidewaysDrags() {
        // A leftward drag of 120 passes the distance of 100 and commits next; a short rightward
        // drag commits previous only because its 1500 speed beats 1000 in the same direction.
        assertEquals(WaveDrag.COMMIT_NEXT, waveDrag(-120f, 0f, 0f, false, 100f, 1000f))
        assertEquals(WaveDrag.COMMIT_PREVIOUS, waveDrag(20f, 0f, 1500f, false, 100f, 1000f))
        // A fast fling against the drag direction commits nothing.
        assertEquals(WaveDrag.NONE, waveDrag(20f, 0f, -1500f, false, 100f, 1000f))
        // The true flag blocks a commit, and a second offset of 70 also cancels a drag that is far
        // enough sideways.
        assertEquals(WaveDrag.NONE, waveDrag(-120f, 0f, 0f, true, 100f, 1000f))
        assertEquals(WaveDrag.NONE, waveDrag(-120f, 70f, 0f, false, 100f, 1000f))
        // Wave order wraps both ways: uncharted goes forward to pulse, and pulse goes back to
        // uncharted.
        assertEquals("pulse", nextWave("uncharted", waveIds(), true))
        assertEquals("uncharted", nextWave("pulse", waveIds(), false))
    }
}
