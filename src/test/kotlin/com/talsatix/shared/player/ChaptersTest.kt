/*
 * Tests chapter helpers for a playing item: which chapters are usable for a given length, which
 * chapter is playing at a position, how chapters split a progress bar into fractions, whether a
 * seek crosses a chapter start, and progress and time left. All positions and lengths are in
 * milliseconds.
 */
package com.talsatix.shared.player

import com.talsatix.shared.show.EpisodeChapter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ChaptersTest {
    /**
     * Builds a chapter whose id comes from its start, with the last two fields null.
     */
    private fun ch(startMs: Long) = EpisodeChapter("c$startMs", startMs, null, null)

    private val chapters = listOf(ch(0), ch(60_000), ch(150_000))

    @Test
    fun onlyChaptersInsideTheItemSplitItAndOneSplitsNothing() {
        assertEquals(
            listOf(0L, 60_000L, 150_000L),
            usableChapters(listOf(ch(150_000), ch(0), ch(60_000), ch(60_000), ch(400_000), ch(-5)), 300_000L).map { it.startMs },
        )
        // Only one chapter lies inside the length, and one chapter splits nothing, so the list is
        // empty.
        assertEquals(emptyList<EpisodeChapter>(), usableChapters(listOf(ch(0), ch(400_000)), 300_000L))
    }

    @Test
    fun thePlayingChapterIsTheLastOneStarted() {
        // Before the first start the index is -1.
        assertEquals(-1, chapterAt(listOf(ch(10_000), ch(60_000)), 5_000L))
        assertEquals(0, chapterAt(chapters, 59_999L))
        assertEquals(1, chapterAt(chapters, 60_000L))
        assertEquals(2, chapterAt(chapters, 299_000L))
    }

    @Test
    fun segmentsCoverTheBarFromStartToEnd() {
        assertEquals(
            listOf(ChapterSegment(0f, 0.2f), ChapterSegment(0.2f, 0.5f), ChapterSegment(0.5f, 1f)),
            chapterSegments(listOf(ch(30_000), ch(60_000), ch(150_000)), 300_000L),
        )
        // Without a length there are no segments.
        assertEquals(emptyList<ChapterSegment>(), chapterSegments(chapters, null))
    }

    @Test
    fun aMoveCrossesTheFirstStartMetInItsDirection() {
        // Moving forward from 10 s to 200 s first passes 60 s; moving back from 200 s first passes
        // 150 s.
        assertEquals(60_000L, crossedStart(chapters, 10_000L, 200_000L))
        assertEquals(150_000L, crossedStart(chapters, 200_000L, 10_000L))
        assertNull(crossedStart(chapters, 61_000L, 149_000L))
        // Moving back from 5 s to 0 reaches the start at 0 but does not count as crossing it.
        assertNull(crossedStart(chapters, 5_000L, 0L))
    }

    @Test
    fun progressAndTimeLeftNeedALength() {
        assertEquals(0.25f, progress(75_000L, 300_000L))
        // Past the length, progress clamps to 1 and remainingMs to 0.
        assertEquals(1f, progress(400_000L, 300_000L))
        assertNull(progress(75_000L, null))
        assertEquals(0L, remainingMs(400_000L, 300_000L))
        assertNull(remainingMs(0L, null))
        // 225000 ms left is 3.75 minutes, shown as 4; with nothing left the result is null.
        assertEquals(4, minutesLeft(75_000L, 300_000L))
        assertNull(minutesLeft(300_000L, 300_000L))
    }
}
