/*
 * Tests parsing and display of stored player settings: skip lengths, which read back only as
 * allowed choices and otherwise fall to defaults, playback speed text, and sound flags, where
 * per-show preferences replace the global ones except for mono.
 */
package com.talsatix.shared.player

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SkipSpeedTest {
    @Test
    fun storedSkipLengthsReadBackOnlyAsChoices() {
        // Surrounding spaces are trimmed before matching a choice.
        assertEquals(30, parseSkipBack(formatSkip(30)))
        assertEquals(90, parseSkipForward(" 90 "))
        // 90 is a forward choice, so as a back length it falls to the default 15.
        assertEquals(15, parseSkipBack("90")) // not a back choice
        // Unreadable text gives the forward default 30.
        assertEquals(30, parseSkipForward("ten"))
        // Null inputs give the same values as SkipLengths' defaults.
        assertEquals(SkipLengths(), SkipLengths(parseSkipBack(null), parseSkipForward(null)))
    }

    @Test
    fun skipLengthsShowAsSecondsOrMinutesAndSeconds() {
        assertEquals("15", skipLabel(15))
        // skipLong shows minutes and two-digit seconds, while skipLabel shows bare seconds.
        assertEquals("0:15", skipLong(15))
        assertEquals("1:30", skipLong(90))
    }

    @Test
    fun speedsFormatFixedAndShowShortest() {
        // formatSpeed prints two decimals, while speedText drops trailing zeros.
        assertEquals("1.50", formatSpeed(1.5f))
        assertEquals("0.80", formatSpeed(0.8f))
        assertEquals("1", speedText(1.0f))
        assertEquals("1.5", speedText(1.5f))
        assertEquals("1.25", speedText(1.25f))
    }

    @Test
    fun soundFlagsRoundTripAndAShowOverridesAllButMono() {
        assertTrue(parseSoundFlag(formatSoundFlag(true)))
        assertFalse(parseSoundFlag(formatSoundFlag(false)))
        assertFalse(parseSoundFlag(null))
        val global = SoundPrefs(trimOn = true, boostOn = true, evenOn = true, clearOn = true, monoOn = true)
        val show = SoundPrefs(trimOn = false, boostOn = true, evenOn = false, clearOn = false, monoOn = false)
        assertEquals(global, effectiveSound(global, null))
        // Each show field wins, but mono stays on from global although the show has it off.
        assertEquals(show.copy(monoOn = true), effectiveSound(global, show))
    }
}
