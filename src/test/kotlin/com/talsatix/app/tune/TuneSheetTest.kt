// The tune sheet as the frame hosts it (the platform's TuneHost over the program's graph,
// J116–J118): a guest taps through the artists, the duel and the songs, hears a row of the mix
// and rides the wave. The previewed station plays, so the clock is driven by hand.
package com.talsatix.app.tune

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.artwork.artworkLoader
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.desktop.PlaceholderIcons
import com.talsatix.app.ui.LocalArtworkLoader
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.app.ui.WithKit
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.taste.TuneStep
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.icons.LocalOcIcons
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class TuneSheetTest {
    /** Runs frames until [done], for at most ten seconds, then two more so the sheet has drawn it. */
    private fun ComposeUiTest.frames(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "not reached in time" }
            mainClock.advanceTimeBy(32)
            Thread.sleep(5)
        }
        mainClock.advanceTimeBy(64)
    }

    private fun ComposeUiTest.tap(matcher: SemanticsMatcher) {
        frames { onAllNodes(matcher.and(hasClickAction())).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(matcher.and(hasClickAction()))[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun j116j117j118AGuestTapsThroughTheStepsHearsTheMixAndRides() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val home = Files.createTempDirectory("tune").toFile()
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", home, opener = RecordingOpener())
        val rode = mutableListOf<String>()
        try {
            mainClock.autoAdvance = false
            setContent {
                CompositionLocalProvider(
                    LocalArtworkLoader provides artworkLoader(app.graph.origin, File(home, "artwork")),
                    LocalPlayback provides app.graph.playback,
                    LocalOcIcons provides PlaceholderIcons,
                ) { WithKit { app.graph.platform.TuneHost { rode += it } } }
            }
            val tune = app.graph.tune
            val text = { key: OcStr -> app.strings.text(key) }
            runOnUiThread { tune.open("HOME", "pulse", MediaFilter.ALL) }
            tap(hasTestTag("tune.cta"))
            frames { tune.ui.step == TuneStep.POOL && tune.ui.deckStatus == DeckStatus.READY }
            // Three artists open the way to the duel.
            val artists = tune.ui.deck!!.artists.take(3).map { it.key }
            artists.forEach { tap(hasTestTag("tune.artist.$it")) }
            frames { tune.ui.picks == artists }
            tap(hasContentDescription(text(OcStr.tune_next)))
            frames { tune.ui.step == TuneStep.DUEL }
            // The seed's pulse deck has one pair: a vote, then its songs.
            tap(hasContentDescription(tune.ui.pairs.single().a.name))
            tap(hasContentDescription(text(OcStr.tune_next)))
            frames { tune.ui.step == TuneStep.SONGS }
            val song = tune.ui.deck!!.songs.first()
            tap(hasContentDescription(app.strings.text(OcStr.tune_songs_pick, song.title, song.artist)))
            frames { tune.ui.song == song.key }
            tap(hasContentDescription(text(OcStr.tune_next)))
            frames { tune.ui.step == TuneStep.MIX }
            frames { tune.ui.mix == MixStatus.READY }
            val row = tune.ui.preview.first().station.name
            tap(hasContentDescription(app.strings.text(OcStr.tune_mix_play, row)))
            frames { app.graph.playback.nowItem()?.title == row }

            tap(hasContentDescription(text(OcStr.tune_mix_ride)))
            frames { rode.isNotEmpty() }
            assertEquals(listOf("pulse"), rode)
            assertFalse(tune.ui.open)
            // A guest's wave is kept on the device only.
            frames { tune.ui.save == SaveStatus.DEVICE }
        } finally {
            app.close()
            server.stop()
        }
    }
}
