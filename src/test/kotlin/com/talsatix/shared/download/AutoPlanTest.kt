/*
 * Checks the auto-download planner: which episodes are queued and which heard downloads are
 * evicted to stay under a byte cap, why a plan is held, which episodes each show offers, when a
 * check is due, and which items can be downloaded at all.
 */
package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AutoPlanTest {
    /** 1,000 s at 16 kB/s: 16 MB expected. */
    private fun ep(id: String) = PlayableItem("episode:$id", PlayableKind.PODCAST_EPISODE, id, "https://m/$id.mp3", durationMs = 1_000_000)

    private fun have(id: String, heard: Boolean, at: Long, playing: Boolean = false) =
        AutoItem("episode:$id", 16_000_000, true, heard, playing, at)

    @Test
    fun planFitsUnderTheCapByEvictingHeardDownloadsOnly() {
        val snap = listOf(have("old", heard = true, at = 1), have("kept", heard = false, at = 0), have("now", heard = true, at = 2, playing = true))
        // Three owned items take 48 MB; two more 16 MB episodes would need 80 MB against a 64 MB
        // cap, so one heard download goes: old, since kept is unheard and now is playing.
        val plan = planAuto(listOf(ep("a"), ep("b")), snap, cap = 64_000_000, freeBytes = 1_000_000_000)
        assertEquals(listOf("episode:a", "episode:b"), plan.enqueue.map { it.id })
        assertEquals(listOf("episode:old"), plan.evict)
        assertEquals(AutoHeld.NONE, plan.held)

        // A third episode would need another eviction with no other heard, idle item, so only two
        // are queued and the cap holds the plan.
        val capped = planAuto(listOf(ep("a"), ep("b"), ep("c")), snap, cap = 64_000_000, freeBytes = 1_000_000_000)
        assertEquals(AutoHeld.CAP, capped.held)
        assertEquals(2, capped.enqueue.size)
        // 1,000 free bytes cannot take a 16 MB episode, so space holds the plan.
        assertEquals(AutoHeld.SPACE, planAuto(listOf(ep("a")), emptyList(), 64_000_000, freeBytes = 1_000).held)

        // Under a 16 MB cap, eviction goes past heard items into the unheard one and spares only
        // the playing item.
        assertEquals(listOf("episode:old", "episode:kept"), limitPlan(snap, cap = 16_000_000))
    }

    @Test
    fun candidatesTakeEachShowsNewestNotOwnedSeenOrHeard() {
        val show = ShowEpisodes("p", listOf(ep("4"), ep("3"), ep("2"), ep("1")))
        // Episode 4 is owned and 3 was seen for show p, so only 2 is picked, and 1 is not, despite
        // room for 3.
        val picked = candidates(listOf(show), 3, owned = setOf("episode:4"), seen = mapOf("p" to setOf("episode:3")), heard = emptySet())
        assertEquals(listOf("episode:2"), picked.map { it.id })
        // With both times null a check is due; the two timed cases are not.
        assertTrue(checkDue(null, null, 10))
        assertFalse(checkDue(0, null, 60_000))
        assertFalse(checkDue(null, 1_000, 2_000))
    }

    @Test
    fun downloadabilityAndPercent() {
        // Radio is refused as live, an m3u8 playlist as stream-only, and a plain MP3 episode gets
        // null, meaning no refusal.
        assertEquals(DownloadAdd.REFUSED_LIVE, downloadable(PlayableItem("radio:1", PlayableKind.RADIO, "R", "https://s/1")))
        assertEquals(DownloadAdd.REFUSED_STREAM_ONLY, downloadable(ep("x").copy(source = "https://s/list.m3u8")))
        assertEquals(null, downloadable(ep("x")))
        // 5 of 10 is 50 percent, and an unknown total gives null.
        assertEquals(50, percentOf(5, 10))
        assertEquals(null, percentOf(5, null))
    }
}
