/*
 * Tests show page rules: listing episodes with season headings, filtering rows and episodes,
 * deriving a played state from a position, building the position written when marking played or
 * unplayed, skipping intro and end from prefs, and parsing show, episode and chapter pages from
 * JSON against an origin.
 */
package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShowRulesTest {
    /**
     * Builds an episode whose slug is "s-" plus its id, with an optional season.
     */
    private fun ep(id: String, season: Int? = null) = CatalogEpisode(id, "s-$id", "T $id", season = season)

    @Test
    fun seriesRowsHeadEachSeasonAndFiltersDropEmptySeasons() {
        val eps = listOf(ep("a", 1), ep("b", 1), ep("c", 2))
        val rows = showListRows(ShowSort.SERIES, eps)
        // SERIES puts a SeasonHead before each season's first episode, naming the season and that
        // episode's id.
        assertEquals(listOf(ShowListRow.SeasonHead(1, "a"), ShowListRow.Episode(eps[0]), ShowListRow.Episode(eps[1]), ShowListRow.SeasonHead(2, "c"), ShowListRow.Episode(eps[2])), rows)
        // Other sorts carry no headings.
        assertTrue(showListRows(ShowSort.NEWEST, eps).none { it is ShowListRow.SeasonHead })
        // Only season 2's episode passes: season 1's heading goes with its episodes.
        assertEquals(listOf(ShowListRow.SeasonHead(2, "c"), ShowListRow.Episode(eps[2])), filterRows(rows) { it.id == "c" })

        // UNPLAYED rejects a played episode and accepts one with no known state.
        assertFalse(passesFilter(ShowFilter.UNPLAYED, EpisodeState.Played, downloaded = true))
        assertTrue(passesFilter(ShowFilter.UNPLAYED, null, downloaded = false))
        // When downloaded is required, an episode that is not downloaded fails.
        assertFalse(passesFilter(ShowFilter.NONE.withDownloaded(true), EpisodeState.Unplayed, downloaded = false))
        // withDownloaded on UNPLAYED gives the combined filter.
        assertEquals(ShowFilter.UNPLAYED_DOWNLOADED, ShowFilter.UNPLAYED.withDownloaded(true))
    }

    @Test
    fun stateFollowsPositionAndMarkWritesEndOrStart() {
        // 500 ms into 600000 is still unplayed, and a completed flag means played whatever the
        // position.
        assertEquals(EpisodeState.Unplayed, episodeState(500, 600_000, false))
        assertEquals(EpisodeState.Played, episodeState(0, 600_000, true))
        // 580000 ms, 20 s before the end, also counts as played.
        assertEquals(EpisodeState.Played, episodeState(580_000, 600_000, false))
        // Halfway gives InProgress with 0.5 and 300000.
        assertEquals(EpisodeState.InProgress(0.5f, 300_000), episodeState(300_000, 600_000, false))

        val stored = PositionInput(RecordKind.EPISODE, "e", "p", 120_000, 600_000, false)
        // Marking played writes the full length as the position; marking unplayed writes 0 and not
        // completed.
        assertEquals(600_000L, markInput("e", "p", true, stored, null).positionMs)
        val unplayed = markInput("e", "p", false, stored, null)
        assertEquals(0L, unplayed.positionMs)
        assertFalse(unplayed.completed)
    }

    @Test
    fun prefsSkipIntroAndEnd() {
        val prefs = ShowPrefs(skipIntroS = 30, skipEndS = 60)
        // The intro skip moves a start of 0 to 30 s, but a saved position past it is kept.
        assertEquals(30_000L, introStartMs(prefs, 0, 600_000))
        assertEquals(45_000L, introStartMs(prefs, 45_000, 600_000))
        // A 60 s end skip ends at 540000 ms; a 50 s episode, shorter than that, gets no end point.
        assertEquals(540_000L, endAtMs(prefs, 600_000))
        assertNull(endAtMs(prefs, 50_000))
        assertEquals(prefs, decodeShowPrefs(encodeShowPrefs(prefs)))
        // Broken stored prefs give the defaults.
        assertEquals(ShowPrefs(), decodeShowPrefs("{broken"))
    }

    @Test
    fun parsersReadPagesAndRefuseBrokenBodies() {
        val show = """{"podcast":{"id":"p1","slug":"pod","title":"Pod","image":"/i.png"},"website":"https://w","episodes":[{"id":"e1","slug":"one","title":"One","season":2}],"page":1,"hasNext":true,"sort":"series"}"""
        val page = parseShowPage(show, "http://o")!!
        // The relative image path resolves against the origin.
        assertEquals("http://o/i.png", page.show.podcast.image)
        assertEquals(ShowSort.SERIES, page.sort)
        assertEquals(2, page.episodes.single().season)
        // A body without the podcast object, or not JSON, is refused.
        assertNull(parseShowPage("{\"episodes\":[]}", "http://o"))
        assertNull(parseShowPage("not json", "http://o"))

        val episode = """{"podcast":{"id":"p1","slug":"pod","title":"Pod"},"episode":{"id":"e1","slug":"one","title":"One"},"chapters":[{"title":"B","startMs":5000},{"title":"A","startMs":0}],"transcript":{"source":"generated","lines":[{"text":"hi","startMs":0}]}}"""
        val record = parseEpisodePage(episode, "http://o")!!
        // Chapters come back sorted by start, so "A" at 0 precedes "B".
        assertEquals(listOf("A", "B"), record.chapters.map { it.title })
        // A transcript whose lines carry startMs counts as timed.
        assertTrue(record.transcript!!.timed)
        // An episode page without the episode object is refused.
        assertNull(parseEpisodePage("""{"podcast":{"id":"p1","slug":"pod","title":"Pod"}}""", "http://o"))
        // The chapter without startMs is dropped.
        assertEquals(1, parseChapters("""{"chapters":[{"title":"A","startMs":0},{"title":"no start"}]}""", "http://o")!!.size)
        // A bare array instead of an object is refused.
        assertNull(parseChapters("[]", "http://o"))
    }
}
