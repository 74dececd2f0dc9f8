/*
 * Checks artist page focus, which finds a song by slug or by title regardless of case, the link
 * from a played track to a known song of the artist, and the charts request against a stub server:
 * ranks run from 1, plays never rise, and the top row opens its artist page with the song found
 * there.
 */
package com.talsatix.shared.music

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.TrackRow
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class MusicTest {
    /**
     * Builds a song with only slug and title set.
     */
    private val song = { slug: String, title: String -> ArtistSong(slug, title, null, 0, 0, emptyList()) }
    private val page = ArtistPage(
        ArtistRecord("Kiro", "kiro", null, emptyList(), 0, 0, 0, null, null),
        listOf(song("kiro-pulse", "Pulse"), song("kiro-neon-run", "Neon Run")),
    )

    @Test
    fun focusFindsTheSongBySlugOrTitle() {
        assertEquals(1, focusIndex(page, "kiro-neon-run"))
        // Title matching ignores case, so neon run finds Neon Run.
        assertEquals(1, focusIndex(page, "neon run"))
        assertEquals(-1, focusIndex(page, "afterglow"))
        // An unknown or null focus gives -1.
        assertEquals(-1, focusIndex(page, null))
    }

    @Test
    fun playedSongsLinkThroughTheProfilesKnownSongs() {
        val played = TrackRow("Pulse", "Kiro", null, null, null, null)
        val known = TrackRow("PULSE", "kiro", null, "kiro-pulse", "kiro", null)
        // Title and artist match without case, and the known row supplies the slugs the target
        // uses.
        assertEquals(Screen.Artist("kiro", "kiro-pulse"), linkedSongTarget(played, listOf(known)))
        assertNull(linkedSongTarget(played, emptyList()))
    }

    @Test
    fun chartsComeRankedByPlaysAndOpenTheArtist() {
        // This test starts its own server and stops it in finally, so a failed assertion does not
        // leave it running.
        val server = StubServer(Seed(File("stubs/seed")))
        val origin = "http://127.0.0.1:${server.start(0)}"
        try {
            val t = HttpSyncTransport(origin)
            val week = parseCharts((t.exchange(chartsRequest(ChartKind.SONGS, ChartWindow.WEEK, null)) as SyncAnswer.Http).body, origin)!!
            // Ranks are 1 to n in row order, and plays never increase down the list.
            assertEquals(week.rows.indices.map { it + 1 }, week.rows.map { it.rank })
            assertEquals(week.rows.map { it.plays }.sortedDescending(), week.rows.map { it.plays })
            val top = week.rows.first()
            assertEquals(Screen.Artist(top.artistSlug!!, top.songSlug), top.chartTarget(ChartKind.SONGS))
            val artist = parseArtistPage((t.exchange(artistPageRequest(top.artistSlug!!, null)!!) as SyncAnswer.Http).body, origin)!!
            assertTrue(focusIndex(artist, top.songSlug) >= 0)
            // A chart body with kind albums and an artist page with no artist both parse to null.
            assertNull(parseCharts("""{"kind": "albums", "rows": []}""", origin))
            assertNull(parseArtistPage("""{"songs": []}""", origin))
        } finally {
            server.stop()
        }
    }
}
