/*
 * Drives SurfAdvance with a clock the test moves by hand and a 5 s warning. Calls report the
 * current page, playback state, visibility, keep and the enabled switch. view() exposes phase,
 * hold, cause and the remaining seconds, and takeDue() hands out the next page index once it is
 * due.
 */
package com.talsatix.shared.surf

import com.talsatix.shared.store.StoreClock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SurfAdvanceTest {
    /**
     * The clock lambda reads this field, so time moves only when a test changes it.
     */
    private var now = 0L
    private val advance = SurfAdvance(StoreClock { now }, warningMs = 5_000)

    private fun play() = advance.playback(playing = true, buffering = false, error = false, ended = false)

    @Test
    fun `the budget runs only while the page plays on a shown screen, then the move is handed out once`() {
        advance.page(0, AdvanceKind.RADIO, hasNext = true, held = false)
        now += 10_000
        // Before playback starts, time does not count: 10 s have passed, yet the page only waits.
        assertEquals(HoldReason.WAITING, advance.view().hold)
        play()
        now += 20_000
        assertEquals(AdvancePhase.COUNTING, advance.view().phase)
        // 20 s of play leave 10 s, so the radio budget here is 30 s.
        assertEquals(10, advance.view().secondsLeft)
        now += 6_000
        // 6 s more leave 4 s, which is inside the 5 s warning.
        assertEquals(4, advance.view().warningSeconds)
        advance.shown(false)
        now += 60_000
        assertEquals(HoldReason.HIDDEN, advance.view().hold)
        // The 60 s spent hidden consume nothing; 4 s remain.
        assertEquals(4_000, advance.remainingMs())
        advance.shown(true)
        now += 4_000
        assertEquals(AdvanceCause.TIMER, advance.view().cause)
        // The page index 0 moves to 1, and the move is handed out only once.
        assertEquals(1, advance.takeDue())
        assertNull(advance.takeDue())
    }

    @Test
    fun `ended playback moves at once, but only when a next page exists`() {
        advance.page(3, AdvanceKind.PODCAST, hasNext = false, held = true)
        // A page that is held starts in ARRIVED.
        assertEquals(HoldReason.ARRIVED, advance.view().hold)
        advance.playback(playing = false, buffering = false, error = false, ended = true)
        assertEquals(AdvancePhase.END, advance.view().phase)
        // Playback has ended but there is no next page, so the phase is END and nothing is due
        // until hasNext(true) arrives.
        assertNull(advance.takeDue())
        advance.hasNext(true)
        assertEquals(AdvanceCause.ENDED, advance.view().cause)
        // Page 3 moves to 4 straight away, with cause ENDED rather than TIMER.
        assertEquals(4, advance.takeDue())
    }

    @Test
    fun `a kept or switched-off page never moves`() {
        advance.page(0, AdvanceKind.RADIO, hasNext = true, held = false)
        play()
        advance.keep()
        now += 120_000
        // A kept page stays put even after 120 s of play.
        assertEquals(AdvancePhase.KEPT, advance.view().phase)
        assertNull(advance.takeDue())
        advance.page(1, AdvanceKind.RADIO, hasNext = true, held = false)
        play()
        advance.setEnabled(false)
        now += 120_000
        // Switching advance off stops the move in the same way.
        assertEquals(AdvancePhase.OFF, advance.view().phase)
        assertNull(advance.takeDue())
    }
}
