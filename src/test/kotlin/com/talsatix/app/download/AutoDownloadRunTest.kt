// An automatic download run (J65) through the program's graph over the stand-in server: switching
// automatic downloads on checks the followed shows and fetches each one's newest episodes, as
// many as the per-show count allows, to disk; a show switched off gets none.
package com.talsatix.app.download

import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.SwingUtilities

/**
 * Drives automatic downloads through the app's graph with no UI, reading the store directly and
 * polling for up to 15 s for fetches to finish.
 */
class AutoDownloadRunTest {
    @TempDir
    lateinit var home: File

    private val server = StubServer(Seed(File("stubs/seed")))
    /**
     * This is lazy because the injected home folder is not yet set while fields initialize.
     */
    private val app by lazy { DesktopApp("http://127.0.0.1:${server.start(0)}", home, opener = RecordingOpener()) }

    @AfterEach
    fun stop() {
        app.close()
        server.stop()
    }

    @Test
    fun switchingOnFetchesTheNewestEpisodesOfFollowedShowsUpToTheCount() {
        val auto = app.graph.autoDownloads
        // Both shows are followed on this device by switching their subscriptions on.
        listOf(Triple("p1", "morning-brief", "Morning Brief"), Triple("p2", "jazz-notes", "Jazz Notes")).forEach { (id, slug, title) ->
            app.graph.library.toggle(LibraryList.SUBSCRIPTION, entityRecordOf(RecordKind.SHOW, id, slug, title, null, null), slug, on = true)
        }
        // p2 stays followed but is excluded from automatic downloads.
        auto.setShow("p2", on = false)
        auto.setCount(1)
        // The switch is turned on last, after the follows, the exclusion and the count of 1 are
        // set.
        auto.setOn(true)

        val until = System.currentTimeMillis() + 15_000
        // Keeps waiting while there is no row or any row is unfinished, so it ends only once every
        // row is DONE.
        while (app.graph.store.downloads(AccountId.DEVICE).let { it.isEmpty() || it.any { r -> r.state != DownloadState.DONE } }) {
            check(System.currentTimeMillis() < until) { "no finished automatic download" }
            Thread.sleep(50)
        }
        val rows = app.graph.store.downloads(AccountId.DEVICE)
        // Morning Brief's newest episode only.
        assertEquals(listOf("episode:p1e1"), rows.map { it.item.id })
        // single() also fails if more than one row exists.
        assertEquals(DownloadOrigin.AUTO, rows.single().origin)
        // The row's file path is set once the download is done and names a real file on disk.
        assertTrue(File(rows.single().file!!).isFile)
    }

    @Test
    fun anAutomaticDownloadHeardToTheEndIsRemoved() {
        val auto = app.graph.autoDownloads
        // p1 is followed and the count is 1, so exactly one episode is fetched.
        app.graph.library.toggle(LibraryList.SUBSCRIPTION, entityRecordOf(RecordKind.SHOW, "p1", "morning-brief", "Morning Brief", null, null), "morning-brief", on = true)
        auto.setCount(1)
        auto.setOn(true)
        // singleOrNull is null for no rows or for several, so this waits for exactly one finished
        // row.
        waitFor { app.graph.store.downloads(AccountId.DEVICE).singleOrNull()?.state == DownloadState.DONE }
        // Played from just before its end, the episode ends and its automatic download goes.
        val item = app.graph.store.downloads(AccountId.DEVICE).single().item
        SwingUtilities.invokeAndWait {
            app.graph.playback.play(listOf(item), 0)
            // Seeks to 300 ms before the stated duration, so playback reaches the end almost at
            // once.
            app.graph.playback.seekTo(item.durationMs!! - 300, SeekBy.SLIDER)
        }
        waitFor { app.graph.store.downloads(AccountId.DEVICE).isEmpty() }
        // The episode is also recorded as completed for the device.
        assertTrue(app.graph.store.completedEpisodes(AccountId.DEVICE, listOf(item.id)).isNotEmpty())
    }

    /**
     * Checks first, then polls every 50 ms, failing with "timed out" after 15 s.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
        }
    }
}
