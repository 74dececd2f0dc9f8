// The Library's downloads list (J63) in the program's own frame over the stand-in server: rows a
// previous run left behind come back (one left waiting is fetched now), a book's chapters stand as
// one entry, a failed episode is retried until it is downloaded, the book is removed, and the
// episode plays.
package com.talsatix.app.download

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/**
 * Seeds the store with rows as if from an earlier run, then starts the app over that folder. It
 * drives the Library screen to check grouping, retry, removal and playback.
 */
@OptIn(ExperimentalTestApi::class)
class DownloadsListTest {
    /**
     * A non-throwing presence check by visible text, usable inside waitUntil and in its negation.
     */
    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun leftRowsReturnGroupedAndRetryRemoveAndPlayWork() {
        val server = StubServer(Seed(File("stubs/seed")))
        val origin = "http://127.0.0.1:${server.start(0)}"
        val home = Files.createTempDirectory("downloads").toFile()
        val episode = PlayableItem("episode:p1e1", PlayableKind.PODCAST_EPISODE, "Morning Brief #1", "$origin/media/podcasts/morning-brief/1.mp3")
        val waiting = PlayableItem("episode:p1e2", PlayableKind.PODCAST_EPISODE, "Morning Brief #2", "$origin/media/podcasts/morning-brief/2.mp3")
        // Builds chapter n of book b1, with the book's title as subtitle and n as the chapter
        // number.
        fun chapter(n: Long) = PlayableItem(
            "chapter:b1c$n", PlayableKind.AUDIOBOOK_CHAPTER, "Chapter $n", "$origin/media/books/the-quiet-harbour/$n.mp3",
            subtitle = "The Quiet Harbour", ref = PlayableRef(RecordKind.CHAPTER, "b1c$n", "b1", bookSlug = "the-quiet-harbour", chapterNumber = n),
        )
        // What a previous run left: one episode failed, one still waits, two chapters of one book are done.
        LocalStore(File(home, "store")).apply {
            // The waiting row is QUEUED and has no file yet.
            putDownload(AccountId.DEVICE, DownloadRow(waiting, DownloadState.QUEUED, DownloadOrigin.MANUAL, null))
            // The failed row records NETWORK as its failure.
            putDownload(AccountId.DEVICE, DownloadRow(episode, DownloadState.FAILED, DownloadOrigin.MANUAL, null, failure = DownloadFailure.NETWORK))
            (1L..2L).forEach { putDownload(AccountId.DEVICE, DownloadRow(chapter(it), DownloadState.DONE, DownloadOrigin.MANUAL, "b1", it)) }
        }
        // Built only after the rows are written, over the same home.
        val app = DesktopApp(origin, home, opener = RecordingOpener())
        try {
            // Inside try, so finally closes the app and stops the server even if a UI step fails.
            runComposeUiTest {
                app.start()
                setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
                // The Downloads list is reached through the Library tab's more menu.
                onNodeWithTag("tab.library").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("library.tab.more")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("library.tab.more").performClick()
                waitUntil(timeoutMillis = 5_000) { shows("Downloads") }
                onNodeWithText("Downloads").performClick()

                // The two chapter rows show as one entry counting two chapters, next to the failed
                // episode's row.
                waitUntil(timeoutMillis = 10_000) { shows("Chapters: 2") && shows("Download failed") }
                // The row left QUEUED is fetched after start with no click.
                waitUntil(timeoutMillis = 10_000) { app.graph.store.downloads(AccountId.DEVICE).any { it.item == waiting && it.state == DownloadState.DONE } }
                // The book's title appears once, not once per chapter.
                assertEquals(1, onAllNodes(hasText("The Quiet Harbour")).fetchSemanticsNodes().size)
                // Only the failed episode offers Retry; clicking it fetches that episode again.
                onNodeWithText("Retry").performClick()
                waitUntil(timeoutMillis = 10_000) { app.graph.store.downloads(AccountId.DEVICE).any { it.item == episode && it.state == DownloadState.DONE } }
                // Both the failure text and the Retry button go once the row is done.
                waitUntil(timeoutMillis = 5_000) { !shows("Download failed") && !shows("Retry") }

                onNodeWithText("Remove downloaded audiobook").performClick()
                waitUntil(timeoutMillis = 5_000) { !shows("Chapters: 2") }
                // Only the two episode rows remain after the book's removal.
                assertEquals(setOf("episode:p1e1", "episode:p1e2"), app.graph.store.downloads(AccountId.DEVICE).map { it.item.id }.toSet())

                // The row is found by its content description, which is the episode title.
                onNode(hasContentDescription("Morning Brief #1")).performClick()
                // playingId becomes the episode's id once play starts.
                waitUntil(timeoutMillis = 10_000) { app.graph.playback.playingId == "episode:p1e1" }
            }
        } finally {
            app.close()
            server.stop()
        }
    }
}
