// Search's jobs in the program's own frame over the stand-in server: local hits from a bookmark
// note and a cached transcript (J17), sorting and filtering results (J19), opening a result and
// its long-press menu (J21), a hub's search pill (J22), a station tile of the Radio hub (J24),
// and the directory rows of the results page (J20).
package com.talsatix.app.search

import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.show.episodeKey
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.playableId
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.store.LibraryList
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class SearchJobsTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"

    @AfterEach
    fun stop() = server.stop()

    /** The program in a phone-sized window, opened on [first] once [ready] shows. */
    private fun withApp(first: Screen, ready: String, block: ComposeUiTest.(DesktopApp) -> Unit) {
        val app = DesktopApp(origin, Files.createTempDirectory("search").toFile(), opener = RecordingOpener())
        app.start()
        try {
            runDesktopComposeUiTest(400, 1600) {
                setContent { app.Content() }
                runOnIdle { app.graph.links.post(LinkRequest(first, null)) }
                waitUntil(timeoutMillis = 15_000) { shows(ready) }
                block(app)
            }
        } finally {
            app.close()
        }
    }

    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.tap(label: String) = onAllNodes(hasContentDescription(label)).onFirst().performClick()

    /** Long-presses the first item whose label starts with [name], through its long-click action. */
    private fun ComposeUiTest.longPress(name: String) =
        onAllNodes(hasContentDescription(name, substring = true) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
            .onFirst().performSemanticsAction(SemanticsActions.OnLongClick)

    @Test
    fun aBookmarkNoteAndACachedTranscriptLineAreLocalHitsThatPlayAtTheirTime() = withApp(Screen.Root(Tab.SEARCH), "Browse") { app ->
        fun episode(n: Int) = PlayableItem(
            playableId(PlayableKind.PODCAST_EPISODE, "p1e$n"), PlayableKind.PODCAST_EPISODE, "Morning Brief #$n",
            "$origin/media/podcasts/morning-brief/$n.mp3", ref = PlayableRef(RecordKind.EPISODE, "p1e$n", "p1", "morning-brief", "morning-brief-$n"),
        )
        // #1 is saved and its page (with its transcript) read once; #2 gets a bookmark with a note.
        runOnIdle {
            app.graph.episode.open("morning-brief", "morning-brief-1")
            app.graph.saved.setSaved(episode(1), "Morning Brief", true)
            app.graph.saved.addBookmark(episode(2), "Morning Brief", 90_000) { app.graph.saved.setNote(it.id, "Ask about the Harbour ferry") }
        }
        waitUntil(timeoutMillis = 10_000) {
            app.graph.saved.ui.bookmarks.any { it.note.isNotEmpty() } &&
                app.graph.store.readScreen(AccountId.DEVICE, episodeKey("morning-brief", "morning-brief-1"), "*") != null
        }
        // Typed in another case than the note's; the transcript line shows with its time.
        onNodeWithTag("search.field").performTextInput("harbour")
        waitUntil(timeoutMillis = 5_000) { shows("Ask about the Harbour ferry") && shows("In sport, the harbour regatta is on this weekend.") }
        assertEquals(true, shows("Morning Brief · 13:00"))
        tap("Morning Brief #2")
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == episode(2).id && app.graph.playback.positionMs() >= 90_000 }
    }

    @Test
    fun fewStationsBringDirectoryRowsThatAreSavedAndPlayedOnTapOrSuggested() = withApp(Screen.Results("jazz", SearchTab.ALL), "Canal Jazz Paris") { app ->
        // Two stations match "jazz", so the directory is asked; its broken station is left out.
        assertEquals(false, shows("Broken Jazz Test"))
        val rb = "rb:9a1f0c2e-0000-4000-8000-000000000003"
        // The row's own click: its middle is covered by the Suggest link.
        onAllNodes(hasContentDescription("Canal Jazz Paris, jazz · France")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitUntil(timeoutMillis = 10_000) {
            app.graph.playback.playingId == playableId(PlayableKind.RADIO, rb) && app.graph.library.isMember(LibraryList.FAVOURITE_STATION, rb)
        }
        // A playing station keeps the clock busy: from here the test drives it by hand. Suggest
        // proposes the station on the Create screen.
        mainClock.autoAdvance = false
        onAllNodes(hasContentDescription("Suggest this station")).onFirst().performClick()
        mainClock.advanceTimeBy(1_000)
        waitUntil(timeoutMillis = 10_000) { shows("Add a station") && onAllNodes(hasText("Canal Jazz Paris")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun resultsSortFilterByCountryKeepOnlyVerifiedAndClear() = withApp(Screen.Results("jazz", SearchTab.ALL), "Spree Jazz") { app ->
        val results = app.graph.search.resultsFor("jazz", SearchTab.ALL)
        tap("Verified")
        waitUntil(timeoutMillis = 10_000) { !shows("Spree Jazz") }
        tap("Verified")
        waitUntil(timeoutMillis = 10_000) { shows("Spree Jazz") }
        tap("Sort, Relevance")
        onNodeWithText("Popularity").performClick()
        waitUntil(timeoutMillis = 10_000) { results.ui.rows.firstOrNull()?.id == "s8" }
        onNodeWithTag("search.filters").performClick()
        tap("Country, All")
        onNodeWithText("Germany").performClick()
        waitUntil(timeoutMillis = 10_000) { !shows("Brooklyn Jazz") && shows("Spree Jazz") }
        onNodeWithTag("search.filters").performClick()
        onNodeWithText("Clear filters").performClick()
        waitUntil(timeoutMillis = 10_000) { shows("Brooklyn Jazz") }
        assertEquals(0, results.ui.options.filterCount)
    }

    @Test
    fun aResultOpensItsOwnScreenAndItsMenuKeepsIt() = withApp(Screen.Results("jazz", SearchTab.ALL), "Jazz Notes") { app ->
        longPress("Spree Jazz")
        onNodeWithText("Add to favourites").performClick()
        waitUntil(timeoutMillis = 5_000) { app.graph.library.isMember(LibraryList.FAVOURITE_STATION, "s2") }
        tap("Jazz Notes, Miles Carter")
        waitUntil(timeoutMillis = 10_000) { !shows("Spree Jazz") && shows("Jazz Notes") }
    }

    @Test
    fun theRadioHubsPillSearchesStationsOnly() = withApp(Screen.Radio, "Search stations") { _ ->
        onNodeWithTag("hub.search").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Stations, podcasts, audiobooks")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("search.field").performTextInput("jazz")
        waitUntil(timeoutMillis = 10_000) { shows("Brooklyn Jazz") }
        // The podcast that matches too is left out of the Radio scope.
        assertEquals(false, shows("Jazz Notes"))
    }

    @Test
    fun aRadioStationTileOffersItsMenuAndItsPlayCirclePlaysIt() = withApp(Screen.Radio, "Search stations") { app ->
        waitUntil(timeoutMillis = 10_000) { shows("London Beats") }
        longPress("London Beats")
        onNodeWithText("Add to favourites").performClick()
        waitUntil(timeoutMillis = 5_000) { app.graph.library.isMember(LibraryList.FAVOURITE_STATION, "s6") }
        tap("Play London Beats")
        waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == playableId(PlayableKind.RADIO, "s6") }
    }
}
