/*
 * Checks the clip rules: ordering the home deck by what was seen, the capped seen list and its
 * storage, aligning a captured level envelope against a reference to find how far served audio
 * moved, choosing whether a clip plays, stays unresolved or needs a check, and parsing clip lists
 * and pages.
 */
package com.talsatix.shared.clip

import com.talsatix.shared.catalog.ClipCard
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClipRulesTest {
    private fun card(code: String) = ClipCard(code, "T $code", null, null, 30_000, null)

    @Test
    fun homeDeckPutsUnseenFirstAndOpensAtTheTappedClip() {
        // Unseen b and c come first and seen a goes last, so opening a puts the index at 2.
        val deck = homeDeck(listOf(card("a"), card("b"), card("c")), seen = setOf("a"), openCode = "a")
        assertEquals(listOf("b", "c", "a"), deck.entries.map { it.code })
        assertEquals(2, deck.index)
        // Marking c moves it to the front of the seen list.
        assertEquals(listOf("c", "a", "b"), markSeen(listOf("a", "b", "c"), "c"))
        // Adding a new code to a list of 300 keeps it at 300 entries.
        assertEquals(300, markSeen((1..300).map { "$it" }, "new").size)
        assertEquals(listOf("x", "y"), decodeSeen(encodeSeen(listOf("x", "y"))))
        assertEquals(emptyList<String>(), decodeSeen("{broken"))
    }

    @Test
    fun verifyFindsTheOffsetTheServedAudioMoved() {
        // Two sine waves of different periods give a shape that matches well at only one shift.
        val levels = FloatArray(200) { i -> (kotlin.math.sin(i / 3.0) + kotlin.math.sin(i / 11.0)).toFloat() }
        val envelope = ReferenceEnvelope(-5_000, 100, levels)
        // The capture at candidate 2,000 ms heard the reference from 1,000 ms: the file moved by 1,000 ms.
        val capture = Capture(100, levels.copyOfRange(60, 120))
        // The reference starts at -5,000 ms in 100 ms steps, so sample 60 sits at 60 × 100 - 5,000
        // = 1,000 ms; matched against the 2,000 ms candidate, the offset is 1,000.
        val alignment = align(capture, envelope, 2_000)
        assertEquals(1_000L, acceptedOffset(alignment))
        assertTrue(verifyScore(alignment) >= 99)
        // An alignment carrying 0.5 gets no accepted offset, while the exact match above scores at
        // least 99.
        assertNull(acceptedOffset(Alignment(1_000, 0.5f)))

        val source = ClipSource(ClipUrl("https://m/e.mp3"), 60_000, 90_000, 600_000)
        // With no outline and a static class, position 600,200 plays while 630,000 is unresolved
        // with 30,000; with an outline and a dynamic class, 630,000 asks for a check over 30,000
        // and 0.
        assertEquals(Decision.Play, clipDecision(600_200, source, hasOutline = false, DaiClass.STATIC))
        assertEquals(Decision.Unresolved(30_000), clipDecision(630_000, source, hasOutline = false, DaiClass.STATIC))
        assertEquals(Decision.Verify(listOf(30_000L, 0L), 6_000, 30_000), clipDecision(630_000, source, hasOutline = true, DaiClass.DYNAMIC))
    }

    @Test
    fun clipListParserReadsRowsAndRefusesBrokenBodies() {
        // The row without a code is dropped, the relative artwork path is joined to the origin,
        // and the cursor is kept as text.
        val list = parseClipList("""{"clips":[{"code":"c1","title":"One","lengthMs":30000,"artwork":"/a.png"},{"title":"no code"}],"nextCursor":"4"}""", "http://o")!!
        assertEquals(listOf("c1"), list.rows.map { it.code })
        assertEquals("http://o/a.png", list.rows.single().artwork)
        assertEquals("4", list.nextCursor)
        // A top-level array and a page body with only a code both parse to null.
        assertNull(parseClipList("[]", "http://o"))
        assertNull(parseClipPage("""{"code":"c1"}""", "http://o"))
    }
}
