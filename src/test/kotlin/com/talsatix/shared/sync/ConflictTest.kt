/*
 * Checks ConflictTrigger, which says when a position-conflict lookup is due for the playing item.
 * It also checks conflictPromptOf, which pairs a conflict with this device's StoredPosition to
 * build the prompt.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.store.PositionConflict
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ConflictTest {
    private val book = PositionKey(RecordKind.BOOK, "b1")
    private val episode = PositionKey(RecordKind.EPISODE, "e1")

    @Test
    fun aLookupIsDueOncePerPlayStart() {
        val t = ConflictTrigger()
        // Traced: idle gives null, the first start gives the key, continued play gives null, a
        // stop gives null, and a new start gives the key again.
        assertNull(t.onPlayer(book, false))
        assertEquals(book, t.onPlayer(book, true))
        assertNull(t.onPlayer(book, true))
        assertNull(t.onPlayer(book, false))
        assertEquals(book, t.onPlayer(book, true))
        assertEquals(episode, t.onPlayer(episode, true))
        // With no item, no lookup is due.
        assertNull(t.onPlayer(null, true))
    }

    @Test
    fun dismissedWaitsForAnotherItemAndAnsweredIsNeverAskedAgain() {
        val t = ConflictTrigger()
        t.onPlayer(book, true)
        t.dismiss(book)
        t.onPlayer(book, false)
        assertNull(t.onPlayer(book, true))
        assertEquals(episode, t.onPlayer(episode, true))
        assertEquals(book, t.onPlayer(book, true))
        // Once answered, the item stays quiet even after another item has played.
        t.answered(book)
        t.onPlayer(episode, true)
        assertNull(t.onPlayer(book, true))
    }

    @Test
    fun aPromptNeedsAPositionOnThisDevice() {
        val conflict = PositionConflict(book, 600_000, "ch5", 5)
        // Without a position on this device there is no prompt.
        assertNull(conflictPromptOf(conflict, null))
        val here = StoredPosition(PositionInput(RecordKind.BOOK, "b1", null, 120_000, null, false, "ch2", 2), 0)
        // The prompt joins the local 120 000 ms and chapter index 2 with the other side's 600 000
        // ms, index 5 and "ch5".
        assertEquals(ConflictPrompt(book, 120_000, 2, 600_000, 5, "ch5"), conflictPromptOf(conflict, here))
        // When the conflict has no chapter id, otherChapterId falls back to the key's id, "e1".
        assertEquals("e1", conflictPromptOf(PositionConflict(episode, 5, null, null), here)?.otherChapterId)
    }
}
