/*
 * Checks the pure taste rules: applyPick's ordering of stations and genres and its signal count,
 * and buildSeed's artist order and country. It also covers applyWaveSeed with tasteSeeds, the
 * round trip through encodeTaste and decodeTaste, and genreSlugs.
 */
package com.talsatix.shared.taste

import com.talsatix.shared.catalog.MediaFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TasteRulesTest {
    @Test
    fun `a like moves the station first and adds the genre slug, a nope drops it`() {
        val liked = applyPick(applyPick(EMPTY_TASTE, PickKind.LIKE, "s1", "Hip Hop"), PickKind.LIKE, "s2", null)
        // Liking s1 again moves it to the front without duplicating it, and its new genre slug
        // goes in front of the earlier one.
        val again = applyPick(liked, PickKind.LIKE, "s1", "Jazz")
        assertEquals(listOf("s1", "s2"), again.stations)
        assertEquals(listOf("jazz", "hip-hop"), again.genres)
        val noped = applyPick(again, PickKind.NOPE, "s1", "Jazz")
        // A nope removes the station.
        assertEquals(listOf("s2"), noped.stations)
        // Each of the four picks adds one signal, and with 4 signals picksLeft is 0.
        assertEquals(4, noped.signals)
        assertEquals(0, picksLeft(noped.signals))
        assertEquals(3, picksLeft(0))
    }

    @Test
    fun `the sealed seed leads with the song's artist and the seeds join the wave's genres`() {
        val seed = buildSeed("roots", MediaFilter.RADIO, "PT", listOf("a", "b"), emptyList(), 5, listOf("b", "c"), "z")
        // Traced: the song artist "z" leads, then the list "b", "c", then "a"; the second "b" is
        // dropped as a repeat.
        assertEquals(listOf("z", "b", "c", "a"), seed.artists)
        assertEquals("PT", seed.country)
        // For "pulse" with MediaFilter.ALL the country is not kept.
        assertEquals(null, buildSeed("pulse", MediaFilter.ALL, "PT", emptyList(), emptyList(), 5, emptyList(), null).country)
        val voices = buildSeed("voices", MediaFilter.ALL, null, emptyList(), listOf("news"), 5, emptyList(), null)
        val taste = applyWaveSeed(applyPick(EMPTY_TASTE, PickKind.LIKE, "s1", "Pop"), voices)
        // The wave's topic "news" follows the genre slug from the like.
        assertEquals(TasteSeeds(listOf("s1"), listOf("pop", "news"), emptyList()), taste.tasteSeeds())
    }

    @Test
    fun `the stored taste reads back, and nothing or junk read as empty or bad`() {
        val taste = applyWaveSeed(applyPick(EMPTY_TASTE, PickKind.LIKE, "s1", "Pop"),
            buildSeed("flow", MediaFilter.PODCASTS, null, listOf("a1"), emptyList(), 9, emptyList(), null))
        assertEquals(TasteRead.Ok(taste), decodeTaste(encodeTaste(taste)))
        assertEquals(TasteRead.Empty, decodeTaste(null))
        // A field of the wrong type reads as Bad, while a missing value reads as Empty.
        assertEquals(TasteRead.Bad, decodeTaste("{\"stations\": 3}"))
        assertEquals(TasteRead.Bad, decodeTaste("{{"))
    }

    @Test
    fun `genre names give url slugs`() {
        // "&" yields two slugs: one with "and" spelled out and hyphenated, and one with the words
        // run together.
        assertEquals(listOf("rhythm-and-blues", "rhythmandblues"), genreSlugs("Rhythm & Blues"))
        // Accents are folded in the first slug.
        assertEquals(listOf("musica-popular"), genreSlugs("Música Popular").take(1))
        // A name made only of spaces and dashes gives no slug.
        assertTrue(genreSlugs(" -- ").isEmpty())
    }
}
