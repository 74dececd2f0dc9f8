// The sleep timer: a timed sleep fades the volume in its last 20 s and pauses at the end; end of
// item pauses only when the item ends; turning it off puts the volume back.
package com.talsatix.app.playback

import com.talsatix.shared.player.SleepMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Time moves only when the test advances ManualClock, which runs any scheduled task that has come
 * due.
 */
class SleepControllerTest {
    /**
     * Records every volume set and counts pauses. The armed flag mirrors the last pause-at-end
     * request.
     */
    private class Player : SleepPlayer {
        val volumes = mutableListOf<Float>()
        var paused = 0
        var armed = false
        override fun setVolume(v: Float) { volumes += v }
        override fun pause() { paused++ }
        override fun setPauseAtEnd(on: Boolean) { armed = on }
        override fun positionMs(): Long = 0L
        override fun mediaId(): String? = "episode:1"
    }

    @Test
    fun timedSleepFadesThenPausesAndRestoresVolume() {
        val clock = ManualClock()
        val sleep = SleepController({ clock.nowMs }, clock::schedule, {})
        val player = Player()
        sleep.attach(player)
        // A one-minute timer: 39_000 + 10_000 + 11_000 = 60_000 ms of advances reach its end.
        sleep.set(1)
        // At 39_000 ms the fade, which begins at 60_000 - 20_000 = 40_000, has not started.
        clock.advance(39_000)
        assertTrue(player.volumes.isEmpty(), "no fade before the last 20 s")
        // At 49_000 ms the fade is 9 s in, so the volume has dropped below 1.
        clock.advance(10_000)
        assertTrue(player.volumes.isNotEmpty() && player.volumes.last() < 1f, "fading")
        assertEquals(0, player.paused)
        clock.advance(11_000)
        assertEquals(1, player.paused)
        // After the pause the volume goes back to 1, and the mode returns to Off.
        assertEquals(1f, player.volumes.last())
        assertEquals(SleepMode.Off, sleep.mode)
    }

    @Test
    fun endOfItemPausesOnlyWhenTheItemEnds() {
        val clock = ManualClock()
        val sleep = SleepController({ clock.nowMs }, clock::schedule, {})
        val player = Player()
        sleep.attach(player)
        sleep.setEndOfItem()
        assertTrue(player.armed)
        // An hour passing does not pause; in this mode only the item's end does.
        clock.advance(3_600_000)
        assertEquals(0, player.paused)
        sleep.onItemEnded()
        assertEquals(1, player.paused)
        // Off must clear a pause-at-end that has been armed again, not just end a timer.
        sleep.setEndOfItem()
        sleep.off()
        assertEquals(false, player.armed)
    }
}
