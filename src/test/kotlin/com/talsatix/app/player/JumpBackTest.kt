// The jump-back pill: a far jump seeks and offers the way back for 8 s; a tap returns to the
// earlier place once; the pill expires.
package com.talsatix.app.player

import com.talsatix.shared.player.JumpCause
import com.talsatix.shared.player.SeekBy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * JumpBack gets a test-held time and a scheduler that never runs anything by itself; each test
 * fires the due tasks by hand.
 */
class JumpBackTest {
    private var now = 0L
    private val timers = mutableListOf<Pair<Long, Runnable>>()
    /**
     * Each scheduled task is kept with its due time, now + delay. The returned cancel removes
     * exactly that entry.
     */
    private val jump = JumpBack({ now }, { delay, task -> (now + delay to task).also { timers += it }.let { e -> { timers.remove(e) } } }, {})
    private val seeks = mutableListOf<Pair<Long, SeekBy>>()
    private val seek: (Long, SeekBy) -> Unit = { ms, by -> seeks += ms to by }

    @Test
    fun jumpOffersTheWayBackOnce() {
        // From 60_000 to 600_000 for a transcript line: the seek is tagged TRANSCRIPT, and the
        // pill keeps 60_000 as the way back.
        jump.jump(seek, "episode:1", 60_000, 600_000, JumpCause.TRANSCRIPT_LINE)
        assertEquals(600_000L to SeekBy.TRANSCRIPT, seeks.last())
        assertNotNull(jump.pill)
        // Going back seeks to the saved 60_000 with BACK_PILL and clears the pill.
        jump.back(seek)
        assertEquals(60_000L to SeekBy.BACK_PILL, seeks.last())
        assertNull(jump.pill)
        // With no pill left, a second back seeks nothing, so only the two earlier seeks remain.
        jump.back(seek)
        assertEquals(2, seeks.size)
    }

    @Test
    fun pillExpiresAfterEightSeconds() {
        jump.jump(seek, "episode:1", 60_000, 600_000, JumpCause.CHAPTER_ROW)
        // The expiry task was scheduled at time 0, so it is due at 0 + 8_000. Running every entry
        // due by 8_000 fires it.
        now = 8_000
        timers.filter { it.first <= now }.forEach { it.second.run() }
        assertNull(jump.pill)
    }
}
