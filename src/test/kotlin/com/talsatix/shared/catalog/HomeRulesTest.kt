/*
 * Checks the home-screen rules without a server. The home body is parsed with an origin used to
 * resolve relative paths, then built into an ordered list of blocks that follows the media filter.
 * A podcast card can play only when the page was read after its episode came out. The refresh
 * check weighs the age of the stored page against a recent failure. The clip, book-page and notes
 * parsers, and the chapter a book starts at, are checked on good and broken input.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.store.StoredScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HomeRulesTest {
    /**
     * Never contacted; it only resolves relative paths such as logos and media.
     */
    private val origin = "http://127.0.0.1:1"

    /**
     * The shelf "no_such_shelf" is dropped, since it never appears among the built keys.
     */
    private val homeBody = """
        {"hero": {"rule": "song", "song": {"title": "Glow", "artist": "Nova", "artistSlug": "nova", "stationCount": 2},
                  "station": {"id": "s1", "slug": "berlin-pop", "name": "Berlin Pop", "stream": "/stream/berlin-pop"}},
         "shelves": [
           {"id": "trending", "stations": [{"id": "s1", "slug": "berlin-pop", "name": "Berlin Pop", "logo": "/api/logos/b.png?v=0123456789ab", "stream": "/stream/b"}]},
           {"id": "popular_podcasts", "podcasts": [{"id": "p1", "slug": "brief", "title": "Brief",
              "latestEpisode": {"id": "e1", "slug": "brief-1", "title": "One", "publishedAt": "2026-01-01T00:00:00Z", "media": "/media/1.mp3"}}]},
           {"id": "popular_books", "books": [{"id": "b1", "slug": "harbour", "title": "Harbour"}]},
           {"id": "no_such_shelf", "stations": []}],
         "onAir": [{"key": "s1", "title": "Glow", "artist": "Nova", "artistSlug": "nova"}],
         "charts": [{"rank": 1, "title": "Glow", "artist": "Nova", "plays": 48, "onAirNow": 2}],
         "world": [{"key": "de", "label": "Germany", "countryId": "de", "stationCount": 3, "top": {"title": "Glow", "artist": "Nova"}}]}
    """.trimIndent()

    /**
     * A single clip is enough to add the CLIPS shelf.
     */
    private val clips = listOf(ClipCircle("c1", "One", "Brief", null, 30_000))

    /**
     * The read time is later than the episode's publishedAt, so the podcast card plays.
     */
    private fun kinds(media: MediaFilter): List<String> =
        buildHomeView(parseHomePage(homeBody, origin), 1_800_000_000_000, clips, media).map { it.key }

    @Test
    fun homeViewFollowsTheMediaFilter() {
        assertEquals(
            listOf("hero", "shelf:TRENDING", "shelf:POPULAR_PODCASTS", "shelf:POPULAR_BOOKS", "shelf:CLIPS", "onair", "chart", "world"),
            kinds(MediaFilter.ALL),
        )
        // Radio keeps the hero, trending, on-air, chart and world blocks; podcasts keep their
        // shelf and clips; books keep only their shelf; a missing page builds nothing.
        assertEquals(listOf("hero", "shelf:TRENDING", "onair", "chart", "world"), kinds(MediaFilter.RADIO))
        assertEquals(listOf("shelf:POPULAR_PODCASTS", "shelf:CLIPS"), kinds(MediaFilter.PODCASTS))
        assertEquals(listOf("shelf:POPULAR_BOOKS"), kinds(MediaFilter.BOOKS))
        assertTrue(buildHomeView(null, 0, clips, MediaFilter.ALL).isEmpty())
    }

    @Test
    fun podcastCardPlaysOnlyAnEpisodeOutWhenThePageWasRead() {
        val page = parseHomePage(homeBody, origin)
        // Takes the single card from the only shelf left under the podcast filter.
        fun card(storedAt: Long) = buildHomeView(page, storedAt, emptyList(), MediaFilter.PODCASTS)
            .filterIsInstance<HomeBlock.Shelf>().single().cards.single()
        val played = card(1_800_000_000_000).play as PlayAction.Now
        // The episode's media path is resolved against the origin.
        assertEquals("$origin/media/1.mp3", played.items.single().source)
        // Read before the episode came out: no play control.
        assertNull(card(1_000).play)
    }

    @Test
    fun refreshAge() {
        val held = StoredScreen("\"e\"", "{}", 10_000)
        // With nothing stored, a refresh is due; a page stored at 10_000 stays fresh until exactly
        // FRESH_MS later.
        assertTrue(needsRefresh(null, 10_000, null))
        assertFalse(needsRefresh(held, 10_000 + FRESH_MS - 1, null))
        assertTrue(needsRefresh(held, 10_000 + FRESH_MS, null))
        // A clock that went back refreshes.
        assertTrue(needsRefresh(held, 9_000, null))
        // A recent failure holds the fetch back, even with nothing held; an old one does not.
        assertFalse(needsRefresh(null, 50_000, 50_000 - DOWN_HOLD_MS + 1))
        // A failure exactly DOWN_HOLD_MS ago no longer holds the fetch back.
        assertTrue(needsRefresh(null, 50_000, 50_000 - DOWN_HOLD_MS))
    }

    @Test
    fun parsersReadGoodBodiesAndRefuseBrokenOnes() {
        val page = parseHomePage(homeBody, origin)!!
        // The logo path is resolved and its query string is kept.
        assertEquals("$origin/api/logos/b.png?v=0123456789ab", page.shelves.first().stations.single().logo)
        assertNull(parseHomePage("{\"shelves\": ", origin))
        assertNull(parseHomePage("[]", origin))

        // The clip without a code is dropped; a body without a clips array is refused.
        assertEquals(listOf("c1"), parseClips("{\"clips\": [{\"code\": \"c1\", \"title\": \"One\", \"durationMs\": 5}, {\"title\": \"no code\"}]}", origin)?.map { it.code })
        assertNull(parseClips("{\"clip\": []}", origin))

        val book = parseBookPage(
            """{"id": "b1", "slug": "harbour", "title": "Harbour", "chapters": [{"id": "c1", "title": "One", "durationS": 60, "media": "/m/1.mp3"}, {"id": "c2", "title": "Two", "durationS": 30}]}""",
            origin,
        )!!
        // 60 s plus 30 s gives 90 s.
        assertEquals(90L, book.totalSeconds)
        // The body gives no cover, and the cover read back is of the generated kind.
        assertEquals(BookCoverKind.GENERATED, readBookCover(book.cover)?.kind)
        // Starting at index 0 gives only chapter:c1; in this body c2 has no media.
        assertEquals(listOf("chapter:c1"), chapterPlayables(book, 0).map { it.id })
        assertNull(parseBookPage("{\"id\": \"b1\", \"title\": \"no slug\"}", origin))
        assertNull(parseBookPage("not json", origin))

        // The paragraph and the list item become two blocks, and only the list item is a bullet;
        // the link's host loses its www prefix.
        val notes = parseNotes("<p>Intro at 1:05, <b>outro</b> at 9:59. <a href=\"https://www.example.org/x\">Link</a></p><ul><li>item</li></ul>", 300)!!
        assertEquals(listOf(false, true), notes.blocks.map { it.bullet })
        // 9:59 lies past the 300 s episode, so only 1:05 is a timestamp.
        assertEquals(listOf(65L), notes.blocks.flatMap { it.spans }.filterIsInstance<NoteSpan.Time>().map { it.seconds })
        assertEquals(listOf("example.org"), notes.links.map { it.host })
        // Notes that are only blank give null.
        assertNull(parseNotes("  "))
    }

    @Test
    fun bookStartsAtTheSavedChapterOrAfterAFinishedOne() {
        val book = parseBookPage(
            """{"id": "b1", "slug": "h", "title": "H", "chapters": [{"id": "c1", "media": "/1"}, {"id": "c2", "media": "/2"}, {"id": "c3", "media": "/3"}]}""",
            origin,
        )!!
        // Builds a finished or unfinished position with an optional chapter id and an optional
        // chapter number.
        fun at(chapterId: String?, chapter: Long?, completed: Boolean) = book.bookStartIndex(
            com.talsatix.shared.store.StoredPosition(
                com.talsatix.shared.store.PositionInput(com.talsatix.shared.store.RecordKind.BOOK, "b1", null, 5, null, completed, chapterId, chapter),
                0,
            ),
        )
        // With no position the book starts at its first chapter.
        assertEquals(0, book.bookStartIndex(null))
        assertEquals(1, at("c2", null, false))
        // A finished chapter number 2 starts at index 2; a finished last chapter stays at that
        // last index; an unknown chapter id falls back to 0.
        assertEquals(2, at(null, 2, true))
        assertEquals(2, at("c3", 3, true))
        assertEquals(0, at("gone", null, false))
    }
}
