// Home's blocks (J9, J10, J11, J13, J14) in the program's own frame over the stand-in server: what
// each block opens or plays when tapped.
package com.talsatix.app.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.player.playableId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/**
 * runDesktopComposeUiTest and the ComposeUiTest receiver are experimental test APIs.
 */
@OptIn(ExperimentalTestApi::class)
class HomeJobsTest {
    /**
     * Records the site paths the app asks to open; the editorial-row test asserts on its list.
     */
    private val opener = RecordingOpener()

    /** Home in a window tall enough to hold every block, once the feed has come; [store] first fills the local store. */
    private fun withHome(store: LocalStore.() -> Unit = {}, block: ComposeUiTest.(DesktopApp) -> Unit) {
        // Each call starts a fresh seeded server on a free port and uses a new temp directory as
        // the app's home.
        val server = StubServer(Seed(File("stubs/seed")))
        val home = Files.createTempDirectory("home").toFile()
        // The store block fills home/store before DesktopApp is built, so the app finds that data
        // when it starts.
        LocalStore(File(home, "store")).store()
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", home, opener = opener)
        app.start()
        try {
            // The 4000-pixel height lays every Home block out, so taps can reach the lower rows
            // without scrolling.
            runDesktopComposeUiTest(1200, 4000) {
                setContent { app.Content() }
                // "Fresh songs" marks a loaded Home feed; backHome waits for the same text.
                waitUntil(timeoutMillis = 15_000) { shows("Fresh songs") }
                block(app)
            }
        } finally {
            // Runs even when block throws: the app is closed first, then its server is stopped.
            app.close()
            server.stop()
        }
    }

    /**
     * True when at least one node carries the text.
     */
    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches by content description and taps the first match; substring allows labels that carry
     * more text.
     */
    private fun ComposeUiTest.tap(label: String, substring: Boolean = false) =
        onAllNodes(hasContentDescription(label, substring)).onFirst().performClick()

    private fun ComposeUiTest.backHome(app: DesktopApp) {
        // Presses the app's back once the UI is idle, then waits for Home to come back.
        runOnIdle { app.back.back() }
        waitUntil(timeoutMillis = 10_000) { shows("Fresh songs") }
    }

    @Test
    fun theHeroOpensItsArtistAndItsButtonPlaysTheStation() = withHome { app ->
        tap("Glow")
        // The artist page is recognised by its bio line.
        waitUntil(timeoutMillis = 10_000) { shows("Nova Lights plays pop.") }
        backHome(app)
        tap("Tune in to Berlin Pop")
        // The hero's button must make station s1 the playing radio item.
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == playableId(PlayableKind.RADIO, "s1") }
    }

    @Test
    fun aShelfCardOpensOnTapPlaysFromItsButtonOffersItsMenuOnLongPressAndItsSeeAllOpensTheHub() = withHome { app ->
        tap("The Quiet Harbour")
        waitUntil(timeoutMillis = 10_000) { shows("Chapters") }
        backHome(app)
        tap("Popular podcasts · See all")
        waitUntil(timeoutMillis = 10_000) { shows("Search podcasts") }
        // The hub is the Podcasts tab's root: Home comes back through its tab.
        tap("Home")
        waitUntil(timeoutMillis = 10_000) { shows("Fresh songs") }
        // A playing station keeps the clock busy: from here the test drives it by hand.
        mainClock.autoAdvance = false
        tap("Play Spree Jazz")
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == playableId(PlayableKind.RADIO, "s2") }
        // The long press is sent as a semantics action, so it does not rely on a timed gesture.
        onAllNodes(hasContentDescription("Paris Info")).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        // With autoAdvance off, the clock must be moved by hand for the menu to appear.
        mainClock.advanceTimeBy(1_000)
        onNodeWithText("Add to favourites").performClick()
        // Favouriting from the menu must put s4 in the favourite-station list.
        waitUntil(timeoutMillis = 5_000) { app.graph.library.isMember(LibraryList.FAVOURITE_STATION, "s4") }
    }

    @Test
    fun aSongOnAirOpensItsArtistATileItsCountryAndARowItsEntriesAndFullList() = withHome { app ->
        tap("Slow Rain by Ella Brook")
        waitUntil(timeoutMillis = 10_000) { shows("Ella Brook plays jazz.") }
        backHome(app)
        tap("Japan")
        // Both checks together prove the country page replaced Home, rather than sharing the
        // screen with it.
        waitUntil(timeoutMillis = 10_000) { shows("Tokyo Pop") && !shows("Fresh songs") }
        backHome(app)
        // The editorial rows: a genre square opens the genre, a row's "See all" its full list on the site.
        assertEquals(true, shows("Picked by the editors"))
        tap("Rock")
        waitUntil(timeoutMillis = 10_000) { shows("Hamburg Rock") && !shows("Fresh songs") }
        backHome(app)
        tap("Artists to know · See all")
        // A row's "See all" goes through the opener with the site path, not through in-app
        // navigation.
        assertEquals(listOf("/artists"), opener.opened)
    }

    @Test
    fun theStationShelfsYoursTabHoldsTheLibrarysStationsAndItsSeeAllOpensThem() = withHome({
        listOf("s1" to "berlin-pop", "s2" to "spree-jazz", "s3" to "hamburg-rock").forEach { (id, slug) ->
            setFavouriteStation(AccountId.DEVICE, id, true, slug, null)
        }
    }) { app ->
        // J11: with three stations of the listener's own, the shelf offers them in a third tab.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("home.strip.tab.yours")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasTestTag("home.strip.tab.yours")).onFirst().performClick()
        // Opens See all while the yours tab is active.
        onAllNodes(hasTestTag("home.strip.seeall")).onFirst().performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("library.stations.tab.played")).fetchSemanticsNodes().isNotEmpty() }
        // The library's stations screen must open with its played tab selected.
        onNodeWithTag("library.stations.tab.played").assertIsSelected()
    }

    @Test
    fun aChartCardOpensItsSongsArtistAndSeeAllOpensTheCharts() = withHome { app ->
        tap("Number 4: Undertow by The Low Tides", substring = true)
        waitUntil(timeoutMillis = 10_000) { shows("The Low Tides plays rock.") }
        backHome(app)
        onNodeWithTag("home.chart.seeall").performClick()
        // Home is gone and the charts page shows "This week".
        waitUntil(timeoutMillis = 10_000) { !shows("Fresh songs") && shows("This week") }
    }
}
