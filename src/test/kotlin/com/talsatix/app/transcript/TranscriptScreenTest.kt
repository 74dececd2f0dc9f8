// The transcript jobs through the real program: the preview on an episode page opens the full
// reader, whose lines seek the playing episode and whose search steps through the hits.
package com.talsatix.app.transcript

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.player.morningBrief
import com.talsatix.app.player.scrollTo
import com.talsatix.app.player.showsText
import com.talsatix.app.player.tap
import com.talsatix.app.player.tapText
import com.talsatix.app.player.until
import com.talsatix.app.player.withPlayerApp
import com.talsatix.shared.nav.Screen
import org.junit.jupiter.api.Test

/**
 * Uses the shared player-test helpers (withPlayerApp, tap, until) to open an episode page and work
 * its transcript.
 */
@OptIn(ExperimentalTestApi::class)
class TranscriptScreenTest {
    /**
     * Posts a link to the episode, then scrolls until the "Read full transcript" entry is shown.
     */
    private fun ComposeUiTest.openEpisode(app: DesktopApp, podcast: String, episode: String) {
        // The link is posted on the UI thread because it changes navigation state.
        runOnUiThread { app.graph.links.post(LinkRequest(Screen.Episode(podcast, episode), null)) }
        scrollTo(hasText("Read full transcript"))
    }

    @Test
    fun theEpisodePagePreviewsTheTranscriptAndNamesAGeneratedOne() = withPlayerApp { app ->
        openEpisode(app, "jazz-notes", "jazz-notes-1")
        // The preview shows the label for a generated transcript together with its first line.
        until { showsText("Automatically generated transcript") && showsText("Welcome to Jazz Notes.", substring = true) }
        tapText("Read full transcript")
        // A line further into the transcript shows that the full reader has opened.
        until { showsText("Tonight we listen to the blue hour records.", substring = true) }
    }

    @Test
    fun theReaderSearchesStepsHitsAndATappedLineSeeksThePlayingEpisode() = withPlayerApp { app ->
        openEpisode(app, "morning-brief", "morning-brief-1")
        tapText("Read full transcript")
        until { showsText("In sport, the harbour regatta is on this weekend.", substring = true) }
        // Starts the same episode playing from the first item of the list.
        runOnUiThread { app.graph.playback.play(listOf(morningBrief(app)), 0) }
        // The seek below is only checked once playback is under way.
        until { app.graph.playback.now?.playing == true }
        // Tapping a line seeks the playing episode to that line's time.
        tap(hasText("In sport, the harbour regatta is on this weekend.", substring = true))
        // A 5 s window around the line's start allows for playback moving on after the seek.
        until { app.graph.playback.positionMs() in 780_000..785_000 }
        tap(hasContentDescription("Search transcript"))
        until { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The first node that accepts text input is taken to be the search field.
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("the")
        // The "1 of " counter shows that the search found hits.
        until { showsText("1 of ", substring = true) }
        tap(hasContentDescription("Next match"))
        // "Next match" moves the counter on to the second hit.
        until { showsText("2 of ", substring = true) }
    }
}
