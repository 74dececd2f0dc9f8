/*
 * Tests ageOf, which states how long ago a time was as a count in its largest whole unit, and
 * badgeLabel, the text for an unread count.
 */
package com.talsatix.shared.notify

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class InboxTest {
    private val now = 1_700_000_000_000L
    private val minute = 60_000L
    private val day = 24 * 60 * minute

    @Test
    fun ageIsCountedInItsLargestWholeUnit() {
        // One millisecond short of a minute still reads as NOW.
        assertEquals(Age(0, AgeUnit.NOW), ageOf(now - 59_999, now))
        // A time a day ahead of now also reads as NOW rather than a negative age.
        assertEquals(Age(0, AgeUnit.NOW), ageOf(now + day, now))
        assertEquals(Age(59, AgeUnit.MINUTES), ageOf(now - 59 * minute, now))
        // 60 minutes is where HOURS begins; 59 minutes stays in MINUTES.
        assertEquals(Age(1, AgeUnit.HOURS), ageOf(now - 60 * minute, now))
        assertEquals(Age(6, AgeUnit.DAYS), ageOf(now - 6 * day, now))
        assertEquals(Age(1, AgeUnit.WEEKS), ageOf(now - 7 * day, now))
        assertEquals(Age(1, AgeUnit.YEARS), ageOf(now - 365 * day, now))
    }

    @Test
    fun badgeShowsTheCountUpTo99() {
        // A count of 0 gives no label, and counts past 99 show as "99+".
        assertNull(badgeLabel(0))
        assertEquals("1", badgeLabel(1))
        assertEquals("99", badgeLabel(99))
        assertEquals("99+", badgeLabel(100))
    }
}
