/*
 * Steps SurfWarm through its inputs: the page, the ids now playing, the next item, playback, keep,
 * refusal and drop. step(go) returns a Warm, Skip or Release, or null when there is nothing new to
 * report. The go lambda can supply an outside reason to skip.
 */
package com.talsatix.shared.surf

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.store.StoreClock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SurfWarmTest {
    private var now = 0L
    private val warm = SurfWarm(StoreClock { now })
    private val next = PlayableItem("radio:s2", PlayableKind.entries.first(), "Next", "http://127.0.0.1:1/s2")
    /**
     * NONE means no outside reason holds warming back.
     */
    private val go = { WarmSkip.NONE }

    /**
     * JUnit creates a fresh instance for each test, so every test starts from this page with a 40
     * s lifetime.
     */
    init {
        warm.page(40_000)
        warm.current(setOf("radio:s1"))
        warm.next(next)
    }

    @Test
    fun `the next item warms once the page plays and is let go when the page is kept`() {
        assertEquals(WarmStep.Skip(WarmSkip.NOT_PLAYING), warm.step(go))
        assertNull(warm.step(go)) // the same reason is said once
        warm.playing(true)
        // An outside reason from the lambda wins even while the page plays.
        assertEquals(WarmStep.Skip(WarmSkip.OFF), warm.step { WarmSkip.OFF })
        assertEquals(WarmStep.Warm(next), warm.step(go))
        // Once warmed, the same item is not warmed again.
        assertNull(warm.step(go))
        warm.keep()
        assertEquals(WarmStep.Release(WarmRelease.KEPT), warm.step(go))
    }

    @Test
    fun `a warm the page now plays is used, a refused one is not asked again, a late one expires`() {
        warm.playing(true)
        assertEquals(WarmStep.Warm(next), warm.step(go))
        // The page now plays the warmed item, so the warm counts as used and drop has nothing left
        // to release.
        warm.current(setOf(next.id))
        assertNull(warm.step(go))
        assertNull(warm.drop(WarmRelease.LEAVE))
        warm.current(setOf("radio:s1"))
        assertEquals(WarmStep.Warm(next), warm.step(go))
        warm.refused()
        // After a refusal, step reports the refusal instead of asking again.
        assertEquals(WarmStep.Skip(WarmSkip.REFUSED), warm.step(go))
        assertNull(warm.drop(WarmRelease.RESET))
        warm.page(40_000)
        assertEquals(WarmStep.Warm(next), warm.step(go)) // the reset forgot the refusal
        // 40 001 ms is past the 40 000 ms lifetime, so the warm is released as EXPIRED.
        now += 40_001
        assertEquals(WarmStep.Release(WarmRelease.EXPIRED), warm.step(go))
    }
}
