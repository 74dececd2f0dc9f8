// The player tests' one way to run the real program: DesktopApp over the stand-in server on port
// 0, its frame headless, and items played through its DesktopPlayback. Live items keep the frame
// busy (the ring and the listening clock tick), so the test clock never runs by itself: each poll
// moves it on by hand.
package com.talsatix.app.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.platform.SiteOpener
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Runs [block] with the program built over a fresh stand-in server and [home], in a window [width] wide (a phone's by default). */
@OptIn(ExperimentalTestApi::class)
internal fun withPlayerApp(
    home: File = Files.createTempDirectory("player").toFile(),
    opener: SiteOpener? = null,
    width: Dp = 400.dp,
    block: ComposeUiTest.(DesktopApp) -> Unit,
) = runComposeUiTest {
    val server = StubServer(Seed(File("stubs/seed")))
    val port = server.start(0)
    val app = DesktopApp("http://127.0.0.1:$port", home, opener = opener)
    mainClock.autoAdvance = false
    try {
        setContent { Box(Modifier.size(width, 800.dp)) { app.Content() } }
        until { true }
        block(app)
    } finally {
        // Stopped first, so the frame's own stop on disposal finds nothing to record.
        runOnUiThread { app.graph.playback.stop() }
        app.close()
        app.graph.io.awaitTermination(5, TimeUnit.SECONDS)
        server.stop()
    }
}

/** Polls [done], moving the test clock on by 100 ms before each look. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.until(timeoutMs: Long = 20_000, done: () -> Boolean) =
    waitUntil(timeoutMillis = timeoutMs) {
        mainClock.advanceTimeBy(100)
        done()
    }

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.shows(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.showsText(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

/** Waits until a node that [matcher] finds lies inside the window (sheets slide in), then clicks the first such. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.tap(matcher: SemanticsMatcher) {
    var at = -1
    until {
        val root = onRoot().fetchSemanticsNode().boundsInRoot
        at = onAllNodes(matcher).fetchSemanticsNodes().indexOfFirst { root.contains(it.boundsInRoot.center) }
        at >= 0
    }
    onAllNodes(matcher)[at].performClick()
}

internal fun ComposeUiTest.tap(tag: String) = tap(hasTestTag(tag))

internal fun ComposeUiTest.tapText(text: String, substring: Boolean = false) = tap(hasText(text, substring = substring))

/**
 * Scrolls the list inside [within] (Now Playing's page, or "sheet.root" for an open sheet) down
 * until a node that [matcher] finds lies inside the list's view.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.reveal(matcher: SemanticsMatcher, within: String = "np.screen") {
    until { onAllNodes(hasScrollAction() and hasAnyAncestor(hasTestTag(within))).fetchSemanticsNodes().isNotEmpty() }
    repeat(10) {
        val list = onAllNodes(hasScrollAction() and hasAnyAncestor(hasTestTag(within))).onFirst().fetchSemanticsNode()
        val node = onAllNodes(matcher).fetchSemanticsNodes().firstOrNull()
        if (node != null && list.boundsInRoot.contains(node.boundsInRoot.center)) return
        runOnUiThread { list.config[SemanticsActions.ScrollBy].action?.invoke(0f, 250f) }
        until { true }
    }
}

/** Scrolls [matcher]'s node into view; scrolling needs the clock to run by itself meanwhile. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.scrollTo(matcher: SemanticsMatcher) {
    until { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    mainClock.autoAdvance = true
    try {
        onAllNodes(matcher).onFirst().performScrollTo()
    } finally {
        mainClock.autoAdvance = false
    }
}

/** Morning Brief episode [n] of the seed; the first has chapters, a transcript and notes. */
internal fun morningBrief(app: DesktopApp, n: Int = 1) = PlayableItem(
    playableId(PlayableKind.PODCAST_EPISODE, "p1e$n"), PlayableKind.PODCAST_EPISODE, "Morning Brief #$n",
    "${app.graph.origin}/media/podcasts/morning-brief/$n.mp3", durationMs = 1_200_000,
    ref = PlayableRef(RecordKind.EPISODE, "p1e$n", "p1", "morning-brief", "morning-brief-$n"),
)

/** Plays [items] from the first and opens Now Playing from the mini bar. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.playAndOpen(app: DesktopApp, items: List<PlayableItem>) {
    runOnUiThread { app.graph.playback.play(items, 0) }
    until { app.graph.playback.now?.playing == true }
    tap(MINI_BAR_OPEN_ID)
    settled()
}

/** Waits until Now Playing has slid fully in. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.settled() = until {
    onAllNodes(hasTestTag("np.screen")).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top == 0f
}

/** Opens station [slug] the way an app link does; Now Playing shows it. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openStation(app: DesktopApp, slug: String) {
    runOnUiThread { app.graph.links.post(LinkRequest(Screen.PlayStation(slug), null)) }
    until { app.graph.playback.now?.playing == true }
    settled()
}
