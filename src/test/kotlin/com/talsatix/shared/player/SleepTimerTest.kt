/*
 * Tests the sleep timer rules for a Timed mode ending at 1800000 ms: when it is due, how the
 * volume fades before the end, how many minutes are shown, and when sleeping at the episode end
 * may be chosen.
 */
package com.talsatix.shared.player

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SleepTimerTest {
    private val timer = SleepMode.Timed(endsAtMs = 1_800_000L, minutes = 30)

    @Test
    fun aTimedSleepIsDueAtItsEnd() {
        // Due from the end time on, not a millisecond before.
        assertFalse(sleepDue(timer, 1_799_999L))
        assertTrue(sleepDue(timer, 1_800_000L))
    }

    @Test
    fun theVolumeFadesOverTheLastTwentySeconds() {
        // 100 s and 20 s before the end the volume is full; 10 s before it is half, and past the
        // end it is 0, a linear fade over the last 20 s.
        assertEquals(1f, sleepVolume(timer, 1_700_000L))
        assertEquals(1f, sleepVolume(timer, 1_780_000L))
        assertEquals(0.5f, sleepVolume(timer, 1_790_000L), 1e-6f)
        assertEquals(0f, sleepVolume(timer, 1_800_500L))
    }

    @Test
    fun remainingMinutesRoundUpUntilTheEnd() {
        assertEquals(30, sleepRemainingMinutes(timer, 0L))
        // 30 s left rounds up to 1 minute; at the end there is no count.
        assertEquals(1, sleepRemainingMinutes(timer, 1_770_000L))
        assertNull(sleepRemainingMinutes(timer, 1_800_000L))
    }

    @Test
    fun endOfEpisodeNeedsAnItemThatEnds() {
        assertTrue(sleepEndAllowed(live = false, hasDuration = true))
        // Live items or ones without a duration cannot sleep at the episode end.
        assertFalse(sleepEndAllowed(live = true, hasDuration = true))
        assertFalse(sleepEndAllowed(live = false, hasDuration = false))
    }
}
