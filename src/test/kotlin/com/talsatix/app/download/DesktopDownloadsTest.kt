/*
 * Exercises DesktopDownloads directly, with no app around it. Each test builds one over a
 * LocalStore in the JUnit folder, the StubServer with MediaRoutes, a single worker thread and an
 * executor that runs tasks on the caller's thread. Results of add calls come back through
 * callbacks, while progress is observed only by polling the account's download rows until their
 * state changes. The tests cover a manual download and its removal, refusal of live radio, missing
 * media, the cap on automatic downloads, pause and resume, and a retry after a partial file that
 * already holds every byte.
 */
package com.talsatix.app.download

import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.stubs.server.MediaRoutes
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class DesktopDownloadsTest {
    @TempDir
    lateinit var dir: File

    /**
     * MediaRoutes is passed so the server answers the media paths the items point at.
     */
    private val server = StubServer(Seed(File("stubs/seed")), listOf(MediaRoutes))
    private val port = server.start(0)
    /**
     * A single-thread executor runs one task at a time; shutdownNow after each test interrupts
     * whatever is still running.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Rows are kept under account a1, which every store read below names.
     */
    private val acct = AccountId("a1")

    @AfterEach
    fun stop() {
        worker.shutdownNow()
        server.stop()
    }

    /**
     * Defaults to episode 1's media path, on this test's port.
     */
    private fun item(id: String, path: String = "/media/podcasts/morning-brief/1.mp3") =
        PlayableItem(id, PlayableKind.PODCAST_EPISODE, "Episode", "http://127.0.0.1:$port$path")

    /**
     * The store and the account are passed as functions; the last executor runs each task on the
     * calling thread.
     */
    private fun manager(store: LocalStore) =
        DesktopDownloads({ store }, { acct }, dir, worker, Executor { it.run() })

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun aManualDownloadLandsOnDiskAndRemovalDeletesIt() {
        val store = LocalStore(File(dir, "store"))
        val downloads = manager(store)
        var result: DownloadAdd? = null
        // result is checked right after the call, so the callback must have run before addManual
        // returned.
        downloads.addManual(item("episode:1")) { result = it }
        assertEquals(DownloadAdd.QUEUED, result)
        // single() also fails if the add created more than one row.
        waitFor { store.downloads(acct).single().state == DownloadState.DONE }
        val row = store.downloads(acct).single()
        // 1200 s of audio at the stand-in's 100 bytes a second.
        assertEquals(120_000L, File(row.file!!).length())
        // The row outlives the program: the store opened again over the same folder still holds it.
        assertEquals(row, LocalStore(File(dir, "store")).downloads(acct).single())
        downloads.addManual(item("episode:1")) { result = it }
        // Adding the same id again gives ALREADY instead of a second row.
        assertEquals(DownloadAdd.ALREADY, result)

        // Removal takes effect at once: the row and its file are both gone when checked without
        // waiting.
        downloads.remove(listOf("episode:1"))
        assertTrue(store.downloads(acct).isEmpty())
        assertFalse(File(row.file!!).exists())
    }

    @Test
    fun liveRadioAndMissingMediaAreRefusedOrFail() {
        val store = LocalStore(File(dir, "store"))
        val downloads = manager(store)
        var result: DownloadAdd? = null
        // A RADIO item is turned down with REFUSED_LIVE.
        downloads.addManual(PlayableItem("radio:x", PlayableKind.RADIO, "Live", "http://127.0.0.1:$port/live")) { result = it }
        assertEquals(DownloadAdd.REFUSED_LIVE, result)

        // This path has no media, so the fetch ends FAILED with GONE. It is the only row, since
        // the radio item left none.
        downloads.addManual(item("episode:gone", "/media/podcasts/nowhere/9.mp3")) { result = it }
        waitFor { store.downloads(acct).single().state == DownloadState.FAILED }
        assertEquals(DownloadFailure.GONE, store.downloads(acct).single().failure)
    }

    @Test
    fun anAutoDownloadPastTheCapStopsAndReportsTheHit() {
        val store = LocalStore(File(dir, "store"))
        val downloads = manager(store)
        val hits = mutableListOf<String>()
        // Only cap hits are recorded; network and change events are ignored.
        downloads.autoListener = object : AutoListener {
            override fun onNetwork(unmetered: Boolean) {}
            override fun onChanged() {}
            override fun onCapHit(itemId: String) { hits += itemId }
        }
        // 50,000 bytes is below the 120,000 bytes of episode 1, so the automatic fetch must hit
        // the cap.
        downloads.setCap(50_000)
        downloads.addAuto(item("episode:big")) {}
        waitFor { store.downloads(acct).single().state == DownloadState.FAILED }
        assertEquals(DownloadFailure.DISK_FULL, store.downloads(acct).single().failure)
        // The listener heard exactly one hit, naming the item.
        assertEquals(listOf("episode:big"), hits)
        // A manual download is not held to the auto-download cap.
        downloads.addManual(item("episode:manual", "/media/podcasts/morning-brief/2.mp3")) {}
        waitFor { store.downloads(acct).any { it.item.id == "episode:manual" && it.state == DownloadState.DONE } }
    }

    @Test
    fun nothingStartsWhilePausedAndResumeFinishesTheQueue() {
        val store = LocalStore(File(dir, "store"))
        val downloads = manager(store)
        // Paused before anything is added, so the add can only queue.
        downloads.pause()
        downloads.addManual(item("episode:1")) {}
        // 300 ms gives the worker time in which it could have started; the row must still be
        // QUEUED.
        Thread.sleep(300)
        assertEquals(DownloadState.QUEUED, store.downloads(acct).single().state)
        // resume reports true here, and the queued row then finishes.
        assertTrue(downloads.resume())
        waitFor { store.downloads(acct).single().state == DownloadState.DONE }
    }

    @Test
    fun aPartialFileThatIsAlreadyWholeIsFetchedAgainOnRetry() {
        val store = LocalStore(File(dir, "store"))
        val downloads = manager(store)
        // Paused at the very end: the partial file holds every byte, so a range past it is refused.
        File(dir, "downloads/episode_1.media.part").apply { parentFile.mkdirs() }.writeBytes(ByteArray(120_000))
        downloads.addManual(item("episode:1")) {}
        // The first attempt ends FAILED. The retry then ends DONE with the whole 120,000 bytes on
        // disk.
        waitFor { store.downloads(acct).single().state == DownloadState.FAILED }
        downloads.retry("episode:1")
        waitFor { store.downloads(acct).single().state == DownloadState.DONE }
        assertEquals(120_000L, File(store.downloads(acct).single().file!!).length())
    }
}
