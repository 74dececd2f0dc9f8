// Song thumbs (J85) in the player's Songs sheet, through the real program over the stand-in
// server: a listener's stored rating shows on the row, a thumb is kept by the server and the same
// thumb clears it; signed out, a thumb starts the sign-in.
package com.talsatix.app.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelected
import com.talsatix.app.rating.SongRatingController
import com.talsatix.app.rating.asSongRef
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.rating.ThumbState
import com.talsatix.shared.station.parseStationLive
import com.talsatix.shared.station.stationLiveRequest
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.stubs.browser.FetchingBrowser
import com.talsatix.ui.platform.SiteOpener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.Executor

@OptIn(ExperimentalTestApi::class)
class SongThumbsTest {
    private val browser = FetchingBrowser()
    private val opener = object : SiteOpener {
        override fun open(path: String) = false
        override fun openUrl(url: String, external: Boolean) = browser.open(url)
    }

    @Test
    fun j85AStoredThumbShowsATapKeepsItTheSameThumbClearsItAndAGuestIsAskedToSignIn() = withPlayerApp(opener = opener) { app ->
        app.actions.signIn()
        until { app.auth.ui.session is SessionState.SignedIn }
        val account = (app.auth.ui.session as SessionState.SignedIn).account.account
        // Another device of the listener already thumbed down the station's first recent song.
        val live = app.graph.transport.exchange(stationLiveRequest("berlin-pop")!!) as SyncAnswer.Http
        val song = parseStationLive(live.body, app.graph.origin, "berlin-pop")!!.recent.first().asSongRef()
        val direct = Executor { it.run() }
        val otherDevice = { SongRatingController({ account }, { false }, app.graph.transport, direct, direct).also { it.prepare(listOf(song)) } }
        otherDevice().rate(song, ThumbState.DOWN) {}
        val stored = { otherDevice().stateFor(song).state }

        openStation(app, "berlin-pop")
        tap("np.action.songs")
        until { onAllNodes(hasTestTag("songs.thumb.down") and isSelected()).fetchSemanticsNodes().size == 1 }
        tap("songs.thumb.up")
        until { onAllNodes(hasTestTag("songs.thumb.up") and isSelected()).fetchSemanticsNodes().size == 1 }
        until { stored() == ThumbState.UP }
        tap("songs.thumb.up")
        until { stored() == ThumbState.NONE && onAllNodes(isSelected() and hasTestTag("songs.thumb.up")).fetchSemanticsNodes().isEmpty() }

        // Signed out (which closes the player), a thumb rates nothing and asks to sign in, here
        // straight through the sign-in page; the station plays on into the signed-in session.
        runOnUiThread { app.actions.signOut() }
        until { app.auth.ui.session is SessionState.SignedOut }
        openStation(app, "berlin-pop")
        tap("np.action.songs")
        tap("songs.thumb.up")
        until { app.auth.ui.session is SessionState.SignedIn }
        assertEquals(ThumbState.NONE, stored())
        assertEquals(true, runOnUiThread { app.graph.playback.now?.playing })
    }
}
