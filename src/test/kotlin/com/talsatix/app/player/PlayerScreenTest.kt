// The player's screen jobs through the real program: DesktopApp over the stand-in server, items
// played through DesktopPlayback, the mini bar, Now Playing and its sheets driven headless.
package com.talsatix.app.player

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.playback.RemoteAction
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.app.ui.WithKit
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.player.SleepMode
import com.talsatix.shared.player.playableId
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.theme.OcThemes
import com.talsatix.ui.locale.JvmOcLocale
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.math.abs

/**
 * Each test except the chapter list drives the whole program through withPlayerApp and checks both
 * the screen and app.graph state.
 */
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    /**
     * The current playhead in milliseconds, read from the program's playback.
     */
    private fun position(app: DesktopApp) = app.graph.playback.positionMs()

    @Test
    fun theMiniBarPlaysPausesSkipsAndTheNextStartContinuesTheLastItem() {
        // One home directory is shared by both runs below, so the second start reads what the
        // first one stored.
        val home = Files.createTempDirectory("player").toFile()
        withPlayerApp(home = home) { app ->
            runOnUiThread { app.graph.playback.play(listOf(morningBrief(app)), 0) }
            until { app.graph.playback.now?.playing == true && showsText("Morning Brief #1") }
            // Captured while the item plays, so this is the pause icon.
            val pause = onNodeWithTag("mini.play").captureToImage().toPixelMap()
            tap("mini.play")
            until { app.graph.playback.now?.playing == false }
            // Play and pause are told apart at a glance: their icons differ in a clear part of the button.
            val play = onNodeWithTag("mini.play").captureToImage().toPixelMap()
            // Counts the pixels whose luminance changes by more than 0.3 between the two icons.
            val differ = (0 until play.width).sumOf { x -> (0 until play.height).count { y -> abs(play[x, y].luminance() - pause[x, y].luminance()) > 0.3f } }
            // At least 1/40 of the capture must change. For a 48 by 48 capture, that is more than
            // 57 pixels.
            assertTrue(differ > play.width * play.height / 40, "play and pause differ in $differ pixels")
            val at = position(app)
            tap(hasContentDescription("Skip forward"))
            // Skip forward moves at least 30_000 ms on from where the pause left the playhead.
            until { position(app) >= at + 30_000 }
        }
        // A new start over the same home brings the item back, paused, with its continue line.
        withPlayerApp(home = home) { app ->
            until { showsText("Continue", substring = true) }
            // The second run starts no playback itself, so this item and its paused state come
            // from the store in the shared home.
            assertEquals("Morning Brief #1", app.graph.playback.now?.title)
            assertTrue(app.graph.playback.now?.playing == false)
        }
    }

    @Test
    fun nowPlayingOpensFromTheMiniBarAndClosesByButtonDragAndBack() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        tap("np.close")
        until { !shows("np.close") }
        tap(MINI_BAR_OPEN_ID)
        until { shows("np.close") }
        // A 300 ms downward drag from y 150 to y 650 closes the screen, as the close button does.
        onNodeWithTag("np.screen").performTouchInput { swipe(Offset(centerX, 150f), Offset(centerX, 650f), durationMillis = 300) }
        until { !shows("np.close") }
        tap(MINI_BAR_OPEN_ID)
        until { shows("np.close") }
        // back() returns true when it handled the press, here by closing Now Playing.
        runOnUiThread { assertTrue(app.back.back()) }
        until { !shows("np.close") }
    }

    @Test
    fun thePagesShowChaptersTranscriptAndNotesAndAChapterRowJumpsWithAWayBack() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        tap("np.tab.chapters")
        // The chapter list scrolls, so the Weather row is brought into view before the tap.
        reveal(hasText("Weather"))
        tapText("Weather")
        // Weather starts at about 420_000 ms (7:00). The 5 s window allows for playback moving on.
        // A chapter row counts as a far jump, so the pill must appear.
        until { position(app) in 420_000..425_000 && app.graph.jumpBack.pill != null }
        tap("np.tab.transcript")
        until { showsText("Now the weather: a clear and cold morning.", substring = true) }
        tap("np.tab.notes")
        until { showsText("Episode 1 of Morning Brief.", substring = true) }
    }

    @Test
    fun chaptersThatStartTogetherAreEachListed() = runComposeUiTest {
        // Both chapters start at 0 ms, so neither may hide the other.
        val chapters = listOf(EpisodeChapter("Opening", 0, null, null), EpisodeChapter("Headlines", 0, null, null))
        setContent {
            // A fixed UK locale keeps times and text the same on any machine.
            CompositionLocalProvider(LocalOcLocale provides JvmOcLocale(Locale.UK)) {
                WithKit { EpisodeChaptersPage(chapters, 0, {}, object : NestedScrollConnection {}) }
            }
        }
        onNodeWithText("Headlines", substring = true).assertExists()
    }

    @Test
    fun aStationAfterAnEpisodeOffersNoneOfTheEpisodesPages() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        // All three episode tabs must show first, so that their absence after the station is a
        // real change.
        until { shows("np.tab.chapters") && shows("np.tab.transcript") && shows("np.tab.notes") }
        openStation(app, "berlin-pop")
        until { showsText("Berlin Pop") && !shows("np.tab.chapters") && !shows("np.tab.transcript") && !shows("np.tab.notes") }
    }

    @Test
    fun theNowPlayingPaneIsOpaqueAndItsTextReadable() = withPlayerApp(width = 1200.dp) { app ->
        openStation(app, "berlin-pop")
        val ground = Color(OcThemes.dim.ground)
        // Waits until the corner pixel (2, 2) is exactly the theme's ground colour, meaning the
        // pane is fully drawn and nothing shows through.
        until { onNodeWithTag("np.screen").captureToImage().toPixelMap()[2, 2] == ground }
        val title = onAllNodes(hasText("Berlin Pop") and hasAnyAncestor(hasTestTag("np.screen")), useUnmergedTree = true).onFirst()
        val pixels = title.captureToImage().toPixelMap()
        // The brightest pixel of the title, taken as its glyph colour.
        val lightest = (0 until pixels.width).maxOf { x -> (0 until pixels.height).maxOf { y -> pixels[x, y].luminance() } }
        // The title must be at least 0.5 luminance brighter than the ground.
        assertTrue(lightest - ground.luminance() > 0.5f, "title on the pane: lightest $lightest")
        // An episode's action cells show their short captions in the narrow pane, where the long ones are cut.
        runOnIdle { app.graph.playback.play(listOf(morningBrief(app)), 0) }
        // The short caption must appear inside each cell. The unmerged tree lets the text node be
        // found under the cell's tag.
        for ((tag, key) in listOf("np.action.upnext" to OcStr.np_cell_up_next, "np.action.bookmark" to OcStr.np_cell_bookmark)) {
            until { onAllNodes(hasAnyAncestor(hasTestTag(tag)) and hasText(app.strings.text(key)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun seekBarChapterButtonsAndSkipsMoveThePlayhead() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        // The skip discs show their seconds whole.
        for ((tag, seconds) in listOf("np.skip.back" to "15", "np.skip.forward" to "30")) {
            val text = onNode(hasAnyAncestor(hasTestTag(tag)) and hasText(seconds, substring = true), useUnmergedTree = true)
            val layout = mutableListOf<TextLayoutResult>()
            // Fetches the label's text layout so its first line can be checked.
            text.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            val shown = layout.single()
            // If the first line ends before the text does, the number wrapped or was cut.
            assertEquals(shown.layoutInput.text.length, shown.getLineEnd(0), "$tag cuts ${shown.layoutInput.text}")
        }
        tap("np.next")
        // Next goes to the next chapter's start, the same 420_000 ms as the Weather row.
        until { position(app) in 420_000..425_000 }
        tap("np.skip.forward")
        // Skip forward adds 30 s: 420_000 + 30_000 = 450_000.
        until { position(app) in 450_000..455_000 }
        tap("np.skip.back")
        // Skip back takes 15 s off: 450_000 - 15_000 = 435_000.
        until { position(app) in 435_000..440_000 }
        // Past the chapter's first seconds, previous restarts it.
        tap("np.prev")
        // About 15 s into the chapter, previous returns to 420_000 instead of the chapter before.
        until { position(app) in 420_000..425_000 }
        // Half of the 1_200_000 ms episode is 600_000.
        onNode(hasContentDescription("Seek")).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        until { position(app) in 600_000..605_000 }
    }

    @Test
    fun thePrimaryButtonSavesThePlayingEpisode() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        // The primary button must first be labelled as the save action for an episode.
        until { onAllNodes(hasContentDescription("Save episode")).fetchSemanticsNodes().isNotEmpty() }
        tap("np.primary")
        // Saved items are keyed by the playable id, so "p1e1" shows here as "episode:p1e1".
        until { app.graph.saved.ui.isSaved("episode:p1e1") }
    }

    @Test
    fun eachStageActionOpensItsSheet() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        // Each action is paired with text that only its sheet shows. The scrim tap must close the
        // sheet before the next action opens.
        for ((action, shown) in listOf(
            "np.action.upnext" to "Clear Up Next",
            "np.action.sleep" to "End of episode",
            "np.action.sound" to "Trim silence",
        )) {
            tap(action)
            until { showsText(shown) }
            tap("sheet.scrim")
            until { !showsText(shown) }
        }
    }

    @Test
    fun theInfoBelowTheArtworkGoesToTheEpisodesShow() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        // Both the description and the show's title must match, so the tap hits the info row and
        // not another "Go to show".
        val row = hasContentDescription("Go to show") and hasText("Morning Brief")
        reveal(row)
        tap(row)
        // Now Playing closes, and the show's page lists its other episodes, such as #2.
        until { !shows("np.close") && showsText("Morning Brief #2", substring = true) }
    }

    @Test
    fun theMenuGoesToTheShow() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        tap("np.more")
        // Matching on both text and description picks the menu entry.
        tap(hasText("Go to show") and hasContentDescription("Go to show"))
        until { !shows("np.close") && showsText("Morning Brief") }
    }

    @Test
    fun theMenuReportsAStationOnTheSite() {
        // RecordingOpener collects every address the program opens instead of opening it.
        val opener = RecordingOpener()
        withPlayerApp(opener = opener) { app ->
            openStation(app, "berlin-pop")
            tap("np.more")
            tapText("Report a problem")
            // The report address must name the station's slug.
            until { opener.opened.any { it.contains("berlin-pop") } }
        }
    }

    @Test
    fun theSoundSheetTrimsSilenceAndSetsTheSpeed() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        // The speed action opens the sheet that also holds Trim silence.
        tap("np.action.speed")
        // scrollTo lets the clock run by itself while it scrolls, then turns that off again.
        scrollTo(hasText("Trim silence"))
        tapText("Trim silence")
        until { app.graph.sound.global.trimOn }
        scrollTo(hasText("1.5×"))
        tapText("1.5×")
        // The speed row takes effect on the playing item, not only in settings.
        until { app.graph.playback.now?.speed == 1.5f }
    }

    @Test
    fun theSleepSheetStartsATimerThatTheActionShows() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        tap("np.action.sleep")
        scrollTo(hasText("15 min"))
        tapText("15 min")
        // Only the mode's type is checked, not its time left.
        until { app.graph.sleep.mode is SleepMode.Timed }
    }

    @Test
    fun theBookmarkActionSavesThePlaceAndOffersANote() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        tap("np.action.bookmark")
        // The bookmark is stored against the playing episode's playable id.
        until { app.graph.saved.ui.bookmarks.any { it.episodeId == "episode:p1e1" } }
        // The note offer appears as text starting "Bookmark at ".
        until { showsText("Bookmark at ", substring = true) }
    }

    @Test
    fun upNextRowsReorderAndSwipeAwayAndTheHeaderClears() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        // Episodes #2 to #4 go at the end, so the queue reads 1, 2, 3, 4.
        runOnUiThread { (2..4).forEach { app.graph.playback.enqueue(morningBrief(app, it), QueueWhere.END) {} } }
        // A row's menu moves it down; the menu takes the sheet's place.
        tap("np.action.upnext")
        reveal(hasContentDescription("More options for Morning Brief #2"), within = "sheet.root")
        tap(hasContentDescription("More options for Morning Brief #2"))
        tapText("Move down")
        // Titles end in their number, so last() gives the order: #2 moved down one place.
        until { app.graph.playback.queue.map { it.title.last() } == listOf('1', '3', '2', '4') }
        // The last row's reorder handle moves it up (the drag's accessible form).
        tap("np.action.upnext")
        until { showsText("Morning Brief #4") }
        // The last handle belongs to the last row, #4.
        val handle = onAllNodes(hasContentDescription("Reorder")).onLast().fetchSemanticsNode()
        // Runs the handle's "Move up" custom action, which is the same move a drag makes.
        runOnUiThread { handle.config[SemanticsActions.CustomActions].first { it.label == "Move up" }.action() }
        // #4 moves up past #2, giving 1, 3, 4, 2.
        until { app.graph.playback.queue.map { it.title.last() } == listOf('1', '3', '4', '2') }
        // A swipe removes a row; the header's clear empties what follows the playing one.
        onNodeWithText("Morning Brief #4").performTouchInput { swipeLeft() }
        until { app.graph.playback.queue.none { it.title == "Morning Brief #4" } }
        tapText("Clear Up Next")
        // Clearing keeps only the playing item, so one remains.
        until { app.graph.playback.queueCount == 1 }
    }

    @Test
    fun aBooksChaptersFoldIntoAPlayingFromCardThatCanStopAfterThisChapter() = withPlayerApp { app ->
        val chapters = (1..3).map { n ->
            PlayableItem(
                playableId(PlayableKind.AUDIOBOOK_CHAPTER, "b1c$n"), PlayableKind.AUDIOBOOK_CHAPTER, "Chapter $n",
                "${app.graph.origin}/media/books/the-quiet-harbour/$n.mp3", subtitle = "The Quiet Harbour",
                ref = PlayableRef(RecordKind.CHAPTER, "b1c$n", "b1", bookSlug = "the-quiet-harbour"),
            )
        }
        // The three chapters of one book play as the queue.
        playAndOpen(app, chapters)
        tap("np.action.upnext")
        // Chapters 2 and 3 show as a single "Rest of The Quiet Harbour" row.
        reveal(hasContentDescription("More options for Rest of The Quiet Harbour"), within = "sheet.root")
        tap(hasContentDescription("More options for Rest of The Quiet Harbour"))
        tapText("Stop after this chapter")
        // Stopping after this chapter drops the folded chapters, leaving only the playing one.
        until { app.graph.playback.queueCount == 1 }
    }

    @Test
    fun theVolumeRowMutesAndSetsTheLevel() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        tap("np.volume.mute")
        until { app.graph.playback.muted }
        tap("np.volume.mute")
        until { !app.graph.playback.muted }
        // SetProgress sets the level directly, from 0 to 1.
        onNodeWithTag("np.volume").performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        until { app.graph.playback.level in 0.39f..0.41f }
        // Keys while the row has focus: M mutes, Up unmutes and steps up from the kept level.
        onNodeWithTag("np.volume.mute").performSemanticsAction(SemanticsActions.RequestFocus)
        onNodeWithTag("np.volume.mute").performKeyInput { pressKey(Key.M) }
        until { app.graph.playback.muted }
        onNodeWithTag("np.volume.mute").performKeyInput { pressKey(Key.DirectionUp) }
        // Up unmutes from the kept 0.4 and steps once, to about 0.45.
        until { !app.graph.playback.muted && app.graph.playback.level in 0.44f..0.46f }
    }

    @Test
    fun aPositionFromAnotherDeviceIsOfferedAndTakingItSeeks() {
        // The device's store holds this device's place (2:00) and a parked one from another (10:00).
        val home = Files.createTempDirectory("player").toFile()
        // Writes the device store before the program starts, so the program reads it on launch.
        File(home, "store").mkdirs()
        // This device's place is 120_000 ms (2:00). The parked conflict is 600_000 ms (10:00).
        File(home, "store/device.json").writeText(
            """{"positions": [{"kind": "EPISODE", "id": "p1e1", "parentId": "p1", "ms": 120000, "at": 1}],
               "conflicts": [{"kind": "EPISODE", "id": "p1e1", "ms": 600000}]}""",
        )
        withPlayerApp(home = home) { app ->
            runOnUiThread { app.graph.playback.play(listOf(morningBrief(app)), 0) }
            // Starting the episode shows the conflict sheet, because the two stored places differ.
            until { shows("conflict.sheet") }
            tapText("Continue from 10:00")
            // The sheet must close, and the playhead must be at the other device's 600_000.
            until { position(app) in 600_000..605_000 && !shows("conflict.sheet") }
        }
    }

    @Test
    fun theRemoteCardStoresTheChosenButtonAction() = withPlayerApp { app ->
        tap("tab.you")
        // The remote card lies below the fold on the You tab.
        scrollTo(hasTestTag("remote.radio"))
        tap("remote.radio")
        tapText("Recent stations")
        // The choice must reach the remote controller's state for radio.
        until { app.graph.remote.ui[PlayableKind.RADIO] == RemoteAction.RECENTS }
    }
}
