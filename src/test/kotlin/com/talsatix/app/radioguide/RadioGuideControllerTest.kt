/*
 * Drives RadioGuideController directly against the StandIn server, with the clock fixed at zero.
 * Selecting a day yields an OK state for that day. Its entries come back ordered by each show's
 * first airing start.
 */
package com.talsatix.app.radioguide

import com.talsatix.app.detail.DetailState
import com.talsatix.app.home.MemCache
import com.talsatix.app.home.StandIn
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RadioGuideControllerTest {
    private val stand = StandIn()

    @AfterEach
    fun stop() = stand.stop()

    @Test
    fun eachDayOpensAloneWithItsShows() {
        val c = RadioGuideController(MemCache(), stand.transport, direct, direct, direct, { 0L }, quiet, stand.origin)
        c.select(0)
        assertEquals(DetailState.OK, c.ui(0).state)
        val today = c.ui(0).value!!
        assertTrue(today.entries.isNotEmpty())
        // zipWithNext pairs each entry with the one after it, so starts of 09:00 then 12:00 pass,
        // equal starts pass too, and 12:00 then 09:00 fails.
        assertTrue(today.entries.zipWithNext().all { (a, b) -> a.airings.first().startMs <= b.airings.first().startMs })
        c.select(1)
        assertEquals(1, c.ui(1).value!!.day)
    }
}
