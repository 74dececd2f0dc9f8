/*
 * Checks the transcript rules on a three-line timed transcript: lineAt finds the playing line,
 * searchLines and matchRanges find text, stepHit moves between hits, and showJumpToNow decides
 * whether to show the jump-to-now control.
 */
package com.talsatix.shared.transcript

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TranscriptRulesTest {
    private val t = Transcript(
        listOf(TranscriptLine("Hello there", 0), TranscriptLine("the weather", 5_000), TranscriptLine("Bye", 9_000)),
        timed = true,
        source = TranscriptSource.FEED,
    )

    @Test
    fun lineAtIsTheLastLineStartedByThePosition() {
        assertEquals(0, lineAt(t, 4_999))
        assertEquals(1, lineAt(t, 5_000))
        // A position past the last start stays on the last line.
        assertEquals(2, lineAt(t, 60_000))
        // An untimed transcript has no playing line.
        assertEquals(-1, lineAt(t.copy(timed = false), 6_000))
    }

    @Test
    fun searchFindsLinesAndRangesAndStepsWrap() {
        // The query is trimmed and matched without regard to case, so "the" hits "there" and
        // "the".
        assertEquals(listOf(0, 1), searchLines(t, " THE "))
        assertEquals(emptyList<Int>(), searchLines(t, "  "))
        // The ranges are inclusive and case-insensitive.
        assertEquals(listOf(0..1, 3..4), matchRanges("abcab", "AB"))
        // Stepping forward from the last hit wraps to the first, and stepping back from the first
        // wraps to the last.
        assertEquals(0, stepHit(listOf(0, 1), 1, forward = true))
        assertEquals(1, stepHit(listOf(0, 1), 0, forward = false))
        assertEquals(-1, stepHit(emptyList(), 0, forward = true))
        // The control shows only when not following and the current line lies outside first..last.
        assertTrue(showJumpToNow(following = false, current = 9, first = 0, last = 5))
        assertFalse(showJumpToNow(following = false, current = 3, first = 0, last = 5))
        assertFalse(showJumpToNow(following = true, current = 9, first = 0, last = 5))
    }
}
