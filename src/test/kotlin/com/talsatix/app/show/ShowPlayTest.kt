// Playing from a podcast page (J36): the hero button plays the head of the list as sorted — the
// newest episode, or the first one when sorted oldest first — as one playable episode.
package com.talsatix.app.show

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.home.MemCache
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.show.ShowSort
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class ShowPlayTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun theHeroPlaysTheNewestEpisodeOrTheFirstWhenSortedOldestFirst() {
        val c = ShowController(MemCache(), HttpSyncTransport(origin), direct, direct, direct, System::currentTimeMillis, quiet, origin)
        c.open("morning-brief")
        val played = mutableListOf<PlayableItem>()
        val player = { items: List<PlayableItem>, start: Int -> played += items[start] }

        c.playHero(player)
        c.setSort(ShowSort.OLDEST)
        c.playHero(player)
        assertEquals(listOf(PlayableKind.PODCAST_EPISODE, PlayableKind.PODCAST_EPISODE), played.map { it.kind })
        assertEquals(listOf("p1e1", "p1e4"), played.map { it.ref!!.id })
    }
}
