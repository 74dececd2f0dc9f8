// Playing from a podcast page (J36): the hero button plays the head of the list as sorted — the
// newest episode, or the first one when sorted oldest first — as one playable episode; the playing
// row's ring shows on the row's band.
package com.talsatix.app.show

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.home.MemCache
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.player.morningBrief
import com.talsatix.app.player.shows
import com.talsatix.app.player.until
import com.talsatix.app.player.withPlayerApp
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.show.ShowSort
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.math.abs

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

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun thePlayingRowsRingStandsOutFromTheRowsBand() = withPlayerApp(width = 1000.dp) { app ->
        runOnUiThread { app.graph.links.post(LinkRequest(Screen.Show("morning-brief"), null)) }
        runOnUiThread { app.graph.playback.play(listOf(morningBrief(app)), 0) }
        until { shows("show.row.now") }
        // The ring's corner, outside its circle, shows the band; the sound bars must differ from it.
        val ring = onNodeWithTag("show.row.now").captureToImage().toPixelMap()
        val band = ring[0, 0].luminance()
        val apart = (0 until ring.width).sumOf { x -> (0 until ring.height).count { y -> abs(ring[x, y].luminance() - band) > 0.1f } }
        assertTrue(apart > 10, "ring pixels apart from the band: $apart")
    }
}
