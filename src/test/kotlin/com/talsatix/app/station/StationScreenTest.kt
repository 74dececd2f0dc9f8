// A station's jobs in Now Playing through the real program: opening it (and failing to), its live
// status and songs, the about section, related stations and the favourite heart.
package com.talsatix.app.station

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.player.openStation
import com.talsatix.app.player.reveal
import com.talsatix.app.player.shows
import com.talsatix.app.player.showsText
import com.talsatix.app.player.tap
import com.talsatix.app.player.tapText
import com.talsatix.app.player.until
import com.talsatix.app.player.withPlayerApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.OpenFail
import com.talsatix.shared.store.LibraryList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class StationScreenTest {
    @Test
    fun anUnknownStationSaysSoAndAKnownOneStartsPlaying() = withPlayerApp { app ->
        runOnUiThread { app.graph.links.post(LinkRequest(Screen.PlayStation("no-such-station"), null)) }
        until { showsText("This station couldn't be found.") }
        // A failed open leaves nothing loaded in playback.
        assertEquals(null, app.graph.playback.now)
        runOnUiThread { app.graph.links.post(LinkRequest(Screen.PlayStation("berlin-pop"), null)) }
        // The test waits until playback reports playing and no node tagged np.status is left.
        until { app.graph.playback.now?.playing == true && !shows("np.status") }
    }

    @Test
    fun aLiveStationShowsItsLivePillListeningClockAndOnAirSong() = withPlayerApp { app ->
        openStation(app, "berlin-pop")
        // "Listening for" is matched as a substring because the label goes on with a running time.
        until { showsText("LIVE") && showsText("Listening for", substring = true) }
        // These are the on-air song's title and artist as the seed serves them.
        until { showsText("Glow") && showsText("Nova Lights") }
    }

    @Test
    fun justPlayedSongsListUnderOnAirAndASongOpensItsArtist() = withPlayerApp { app ->
        openStation(app, "berlin-pop")
        // Each row is revealed before it is tapped or checked.
        reveal(hasText("Open Road"))
        tapText("Open Road")
        // Tapping the song leaves Now Playing: the np.close control is gone and the artist's name
        // is shown.
        until { !shows("np.close") && showsText("Marlon Vey") }
    }

    @Test
    fun theAboutSectionShowsDetailsAndOpensTheWebsite() {
        // A RecordingOpener is passed in so that the website click can be checked without a
        // browser.
        val opener = RecordingOpener()
        withPlayerApp(opener = opener) { app ->
            openStation(app, "berlin-pop")
            reveal(hasText("Pop hits around the clock from Berlin."))
            reveal(hasText("German", substring = true))
            reveal(hasText("Website"))
            tapText("Website")
            // This is only a prefix check, so any path or query after the site's address still
            // passes.
            until { opener.opened.any { it.startsWith("https://berlin-pop.example") } }
        }
    }

    @Test
    fun aRelatedStationPlaysWhenTapped() = withPlayerApp { app ->
        openStation(app, "berlin-pop")
        reveal(hasText("Tokyo Pop"))
        tapText("Tokyo Pop")
        // Both the title and the playing flag must change, so the related station has replaced
        // berlin-pop and is actually playing.
        until { app.graph.playback.now?.title == "Tokyo Pop" && app.graph.playback.now?.playing == true }
    }

    @Test
    fun theHeartAddsTheStationToFavourites() = withPlayerApp { app ->
        openStation(app, "berlin-pop")
        tap(hasContentDescription("Add station to favourites"))
        // Tapping the heart on berlin-pop is expected to make s1 a member of the favourite
        // stations list.
        until { app.graph.library.isMember(LibraryList.FAVOURITE_STATION, "s1") }
    }

    @Test
    fun theSongsSheetListsRecentTracksAndOneOpensItsArtist() = withPlayerApp { app ->
        openStation(app, "berlin-pop")
        tap("np.action.songs")
        tapText("Signals")
        // The sheet's heading disappearing and the artist's name appearing show that the tap
        // closed the sheet and opened the artist.
        until { !showsText("Recently played songs") && showsText("Marlon Vey") }
    }
}
