// Surf in the program's frame (J113–J115): keys and the wheel page, arrows, a swipe and the wave
// sheet switch waves, the sheet opens Tune (Surf holds under it), keep listening opens the player,
// share opens the share sheet, Esc leaves. The settled page plays, so the clock is driven by hand.
package com.talsatix.app.surf

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.strings.OcStr
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SurfScreenTest {
    private fun withSurf(block: ComposeUiTest.(DesktopApp) -> Unit) = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp(
            "http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("surf").toFile(),
            opener = RecordingOpener(),
        )
        // Pages stay put unless a key, the wheel or a swipe moves them.
        app.graph.homeSettings.put("surf.auto.v1", "0")
        try {
            mainClock.autoAdvance = false
            setContent { Box(Modifier.size(420.dp, 760.dp)) { app.Content() } }
            app.graph.links.post(LinkRequest(Screen.Surf, null))
            // A wave step or swipe is dropped while the feed loads.
            frames { app.graph.surf.ui.pages.size > 2 && !app.graph.surf.ui.loading && onPage(1) }
            block(app)
        } finally {
            app.close()
            server.stop()
        }
    }

    private fun ComposeUiTest.shows(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** Runs frames until [done], for at most ten seconds, then two more so the screen has drawn it. */
    private fun ComposeUiTest.frames(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "not reached in time" }
            mainClock.advanceTimeBy(32)
            Thread.sleep(5)
        }
        mainClock.advanceTimeBy(64)
    }

    /** The one node of [matcher] on screen (the pager also lays out its neighbours). */
    private fun ComposeUiTest.displayed(matcher: SemanticsMatcher): SemanticsNodeInteraction? {
        val all = onAllNodes(matcher)
        return (0 until all.fetchSemanticsNodes().size).map { all[it] }.firstOrNull { it.isDisplayed() }
    }

    /** Whether page [n] (1-based) is the one on screen. */
    private fun ComposeUiTest.onPage(n: Int) = displayed(
        SemanticsMatcher("page $n") { it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()?.startsWith("$n of ") == true },
    ) != null

    private fun ComposeUiTest.key(key: Key) = onNodeWithTag("surf.root").performKeyInput { pressKey(key) }

    private fun ComposeUiTest.label(key: OcStr, app: DesktopApp) =
        displayed(hasContentDescription(app.strings.text(key)).and(hasClickAction()))!!

    @Test
    fun j115KeysAndTheWheelPageAndEscLeaves() = withSurf { _ ->
        key(Key.DirectionDown)
        frames { onPage(2) }
        onNodeWithTag("surf.root").performMouseInput { scroll(1f) }
        frames { onPage(3) }
        key(Key.DirectionUp)
        frames { onPage(2) }
        key(Key.Escape)
        frames { shows("tab.more") }
    }

    @Test
    fun j114AnArrowASwipeAndTheSheetSwitchTheWaveAndTheSheetOpensTune() = withSurf { app ->
        val surf = app.graph.surf
        val first = surf.ui.wave
        key(Key.DirectionRight)
        frames { surf.ui.wave != first }
        val second = surf.ui.wave
        frames { !surf.ui.loading && onPage(1) }
        onNodeWithTag("surf.root").performTouchInput { swipe(Offset(width * 0.7f, height * 0.3f), Offset(width * 0.1f, height * 0.3f), 200) }
        frames { surf.ui.wave != second }

        onNodeWithTag("surf.wavepill").performClick()
        frames { displayed(hasContentDescription(app.strings.text(OcStr.wave_flow)).and(hasClickAction())) != null }
        label(OcStr.wave_flow, app).performSemanticsAction(SemanticsActions.OnClick)
        frames { surf.ui.wave == "flow" && shows("surf.wavepill") && !surf.ui.loading && onPage(1) }
        // Once the sheet has gone, the keys page Surf again.
        key(Key.DirectionDown)
        frames { onPage(2) }

        onNodeWithTag("surf.wavepill").performSemanticsAction(SemanticsActions.OnClick)
        val tune = hasContentDescription(app.strings.text(OcStr.tune_title)).and(hasClickAction())
        frames { onAllNodes(tune).fetchSemanticsNodes().isNotEmpty() }
        onNode(tune).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        frames { app.graph.tune.ui.open && app.graph.tune.ui.wave == "flow" }
        // Surf holds its countdown under the Tune sheet and runs again once it closes.
        surf.toggleAuto()
        frames { surf.ui.advance.on && surf.ui.advance.remainingMs >= 0 }
        assertFalse(surf.ui.advance.running)
        app.graph.tune.close()
        frames { surf.ui.advance.running }
    }

    @Test
    fun j113KeepListeningHandsOverToThePlayer() = withSurf { app ->
        val playing = app.graph.playback.nowItem()?.title
        label(OcStr.surf_keep_listening, app).performClick()
        frames { shows("np.close") }
        assertEquals(playing, app.graph.playback.nowItem()?.title)
    }

    @Test
    fun j115SharingAPageOpensTheShareSheet() = withSurf { app ->
        label(OcStr.surf_share, app).performSemanticsAction(SemanticsActions.OnClick)
        frames { shows("share.copy") }
    }
}
