/*
 * Checks the rules behind the tuning flow: stepsFor, which builds the step list from the wave and
 * what the deck holds. It also checks parseDeck and parsePreview, which read JSON answers, resolve
 * relative images against the origin and drop incomplete entries.
 */
package com.talsatix.shared.taste

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TuneRulesTest {
    private val origin = "http://127.0.0.1:1"

    @Test
    fun `the steps follow the wave and what the deck holds`() {
        // For "pulse" no COUNTRY step appears, even with needsCountry true.
        assertEquals(listOf(TuneStep.WAVE, TuneStep.POOL, TuneStep.MIX), stepsFor("pulse", needsCountry = true))
        // For "roots", COUNTRY follows the wave, and DUEL and SONGS are added only because
        // hasPairs and hasSongs are true.
        assertEquals(listOf(TuneStep.WAVE, TuneStep.COUNTRY, TuneStep.POOL, TuneStep.DUEL, TuneStep.SONGS, TuneStep.MIX),
            stepsFor("roots", true, hasPairs = true, hasSongs = true))
        // For "voices", TOPICS replaces POOL.
        assertEquals(listOf(TuneStep.WAVE, TuneStep.TOPICS, TuneStep.MIX), stepsFor("voices", false))
    }

    @Test
    fun `the deck parses with absolute images and drops keyless entries`() {
        val deck = parseDeck(
            """{"wave": "pulse", "needsCountry": false, "topics": [], "countries": [],
                "artists": [{"key": "nova", "name": "Nova", "image": "/img/n.png"}, {"name": "no key"}],
                "pairs": [{"a": {"key": "nova", "name": "Nova", "rank": 1}, "b": {"key": "kiro", "name": "Kiro", "rank": 2}}, {"a": {"key": "x"}}],
                "songs": [{"key": "s1", "title": "Glow", "artist": "Nova", "artistKey": "nova"}]}""",
            origin,
        )!!
        // The relative image path is joined to the origin, and the artist without a key is gone.
        assertEquals(listOf(DeckArtist("nova", "Nova", "$origin/img/n.png")), deck.artists)
        // The pair whose "a" lacks a name and has no "b" is dropped.
        assertEquals(1, deck.pairs.size)
        assertEquals(2, deck.pairs[0].b.rank)
        assertEquals("nova", deck.songs.single().artistKey)
        // A body without the other deck fields gives null, as does text that is not JSON.
        assertNull(parseDeck("""{"artists": []}""", origin))
        assertNull(parseDeck("not json", origin))
    }

    @Test
    fun `the preview keeps cards with a station and reads the reason`() {
        val cards = parsePreview(
            """{"cards": [{"station": {"id": "s1", "slug": "berlin-pop", "name": "Berlin Pop"}, "reason": "same_music"},
                {"station": {"name": "no id"}}, {"station": {"id": "s2", "slug": "x", "name": "X"}, "reason": "??"}]}""",
            origin,
        )!!
        // The card without a station id is dropped. An unknown reason string leaves the card in
        // place with a null reason.
        assertEquals(listOf(Reason.SAME_MUSIC, null), cards.map { it.reason })
        // "cards" must be a list; an object or an empty body gives null.
        assertNull(parsePreview("""{"cards": {}}""", origin))
        assertNull(parsePreview("", origin))
    }
}
