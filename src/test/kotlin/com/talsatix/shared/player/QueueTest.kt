/*
 * Tests queue rules: index moves that only touch rows after the playing one, where a dragged row
 * lands, how items are encoded for storage and which are accepted, and how the last played item is
 * stored with its account and found in a stored queue. The move helpers return a from-to pair, or
 * null when no move applies.
 */
package com.talsatix.shared.player

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.RecordKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class QueueTest {
    /**
     * An episode with a full ref, so encoding and decoding have every field to carry.
     */
    private val episode = PlayableItem(
        id = playableId(PlayableKind.PODCAST_EPISODE, "e1"),
        kind = PlayableKind.PODCAST_EPISODE,
        title = "Episode one",
        source = "https://media.example/e1.mp3",
        durationMs = 1_800_000L,
        ref = PlayableRef(RecordKind.EPISODE, "e1", parentId = "p1", podcastSlug = "show", episodeSlug = "one"),
    )

    @Test
    fun rowsMoveOnlyAfterTheCurrentOne() {
        // Queue of 6, row 2 playing.
        assertEquals(5 to 3, playNextMove(5, 2))
        // Row 3 is already next and row 1 is before the current row, so neither moves.
        assertNull(playNextMove(3, 2))
        assertNull(playNextMove(1, 2))
        // Moving up swaps 5 with 4; row 3 may not move above the current row.
        assertEquals(5 to 4, moveUp(5, 2))
        assertNull(moveUp(3, 2))
        assertEquals(3 to 4, moveDown(3, 6, 2))
        // The last of 6 rows cannot move down, and neither can the current row.
        assertNull(moveDown(5, 6, 2))
        assertNull(moveDown(2, 6, 2))
    }

    @Test
    fun aDragLandsOnTheRowUnderItsCentreAndNeverAboveTheCurrent() {
        // Five rows 90 px tall with 10 px gaps: row i spans i*100 to i*100+90.
        val spans = (0..4).map { RowSpan(it, it * 100, it * 100 + 90) }
        // Row 2's centre is 245; moved 200 px it sits at 445, inside row 4.
        assertEquals(4, dragTarget(from = 2, current = 0, count = 5, movedPx = 200f, spans = spans))
        // Row 3's centre 345 moved up 400 px reaches -55, above every row, and the result is row
        // 1, the first row after current row 0.
        assertEquals(1, dragTarget(from = 3, current = 0, count = 5, movedPx = -400f, spans = spans))
        // 10 px keeps the centre on its own row, so nothing moves.
        assertNull(dragTarget(from = 2, current = 0, count = 5, movedPx = 10f, spans = spans))
        // 245 plus 50 is 295, between row 2's end at 290 and row 3's start at 300.
        assertNull(dragTarget(from = 2, current = 0, count = 5, movedPx = 50f, spans = spans)) // in the gap
        // The current row itself cannot be dragged.
        assertNull(dragTarget(from = 1, current = 1, count = 5, movedPx = 200f, spans = spans))
    }

    @Test
    fun theStoredQueueKeepsWhatDecodesAndAcceptsOnlyItemsOfTheirOwnKind() {
        val entry = queueEntryOf(episode)!!
        // The entry's descriptor decodes back to an equal item.
        assertEquals(episode, decodePlayable(entry.descriptor))
        // A body cut off before its closing brace, or an unknown kind, decodes to null.
        assertNull(decodePlayable("{\"id\":\"episode:e1\",\"kind\":\"episode\""))
        assertNull(decodePlayable("{\"id\":\"x\",\"kind\":\"video\",\"title\":\"t\",\"source\":\"s\"}"))
        // An id without the prefix from playableId, or a blank source, is refused.
        assertFalse(queueAccepts(episode.copy(id = "e1")))
        assertFalse(queueAccepts(episode.copy(source = " ")))
        // queueEntryOf refuses an item whose kind does not match its id.
        assertNull(queueEntryOf(episode.copy(kind = PlayableKind.RADIO)))
        assertTrue(queueAccepts(episode))
    }

    @Test
    fun lastPlayedNamesItsAccountAndAnchorsTheStoredQueue() {
        // The stored text wraps the encoded item with the account it belongs to.
        val text = "{\"account\":\"a1\",\"item\":${encodePlayable(episode)}}"
        assertEquals(LastPlayed(AccountId("a1"), episode), decodeLastPlayed(text))
        // Without an account, or when not JSON, the record is refused.
        assertNull(decodeLastPlayed("{\"item\":${encodePlayable(episode)}}"))
        assertNull(decodeLastPlayed("not json"))
        val other = episode.copy(id = playableId(PlayableKind.PODCAST_EPISODE, "e2"))
        // storedAnchor gives the index of the last played item in the stored list, or -1 when
        // absent.
        assertEquals(1, storedAnchor(listOf(other, episode), episode))
        assertEquals(-1, storedAnchor(listOf(other), episode))
    }
}
