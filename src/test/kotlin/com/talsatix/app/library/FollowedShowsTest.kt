// The Library's followed shows (J52) in the program's own frame over the stand-in server: tiles
// with their new-episode counts, the same shows as a list, and unfollowing one from its menu; the
// shows an OPML import follows (J53), each private feed listed once.
// The counts take the seed's episodes as published within the last 30 days (the seed's dates move with the day).
package com.talsatix.app.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.stubs.browser.FetchingBrowser
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class FollowedShowsTest {
    private fun ComposeUiTest.shows(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.tap(tag: String) {
        waitUntil(timeoutMillis = 10_000) { shows(hasTestTag(tag)) }
        onNodeWithTag(tag).performClick()
    }

    @Test
    fun tilesCountNewEpisodesTheListShowsTheSameAndTheMenuUnfollows() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("shows").toFile(), opener = RecordingOpener())
        try {
            listOf(Triple("p1", "morning-brief", "Morning Brief"), Triple("p2", "jazz-notes", "Jazz Notes")).forEach { (id, slug, title) ->
                app.graph.library.toggle(LibraryList.SUBSCRIPTION, entityRecordOf(RecordKind.SHOW, id, slug, title, null, null), slug, on = true)
            }
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            tap("tab.library")
            tap("library.tab.podcasts")
            tap("library.podcasts.tab.shows")
            // Grid tiles name their count of unplayed episodes (the first page of each show: two).
            waitUntil(timeoutMillis = 10_000) { shows(hasContentDescription("Morning Brief, 2 unplayed")) }
            waitUntil(timeoutMillis = 5_000) { shows(hasContentDescription("Jazz Notes, 2 unplayed")) }

            onNodeWithTag("list.viewtoggle").performClick()
            val row = hasContentDescription("Morning Brief") and hasText("2")
            waitUntil(timeoutMillis = 5_000) { shows(row) }

            onNode(row).performCustomAccessibilityActionWithLabel("More options for Morning Brief")
            waitUntil(timeoutMillis = 5_000) { shows(hasText("Unfollow")) }
            onNodeWithText("Unfollow").performClick()
            waitUntil(timeoutMillis = 5_000) { !shows(hasContentDescription("Morning Brief")) }
            assertFalse(app.graph.library.isMember(LibraryList.SUBSCRIPTION, "p1"))
        } finally {
            app.close()
            server.stop()
        }
    }

    @Test
    fun anOpmlImportFilesItsCatalogueShowAndItsPrivateFeedStandsOnce() = runComposeUiTest {
        // J53, signed in: the account already follows Morning Brief on this device.
        val server = StubServer(Seed(File("stubs/seed")))
        val home = Files.createTempDirectory("feeds").toFile()
        LocalStore(File(home, "store")).setSubscription(AccountId("acct-test-listener"), "p1", true, "morning-brief", null)
        val browser = FetchingBrowser()
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", home, opener = object : SiteOpener {
            override fun open(path: String): Boolean = false
            override fun openUrl(url: String, external: Boolean) = browser.open(url)
        })
        try {
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            app.actions.signIn()
            waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedIn }
            tap("tab.library")
            tap("library.tab.podcasts")
            tap("library.podcasts.tab.shows")
            tap("library.podcasts.add")
            // The file picked in the sheet: a catalogue show and a private feed.
            val opml = """<opml><body><outline xmlUrl="https://radio.example/podcast/rock-history"/>""" +
                """<outline xmlUrl="https://feeds.example/garden-talk.xml"/></body></opml>"""
            runOnUiThread { checkNotNull(app.graph.latest.personal).importOpml(opml.toByteArray()) }
            waitUntil(timeoutMillis = 10_000) { app.graph.library.isMember(LibraryList.SUBSCRIPTION, "p3") }
            waitUntil(timeoutMillis = 5_000) { shows(hasText("Garden talk")) }
            assertEquals(1, onAllNodes(hasText("Garden talk")).fetchSemanticsNodes().size)
            // Closed, the show unfollowed, and the sheet opened again: the import is not filed twice.
            tap("sheet.scrim")
            waitUntil(timeoutMillis = 5_000) { !shows(hasTestTag("sheet.root")) }
            runOnUiThread {
                app.graph.library.toggle(LibraryList.SUBSCRIPTION, entityRecordOf(RecordKind.SHOW, "p3", "rock-history", "Rock History", null, null), "rock-history", on = false)
            }
            tap("library.podcasts.add")
            waitForIdle()
            assertFalse(app.graph.library.isMember(LibraryList.SUBSCRIPTION, "p3"))
        } finally {
            app.close()
            server.stop()
        }
    }
}
