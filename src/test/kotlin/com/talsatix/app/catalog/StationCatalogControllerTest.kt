/*
 * Runs StationCatalogController's manual download against a StubServer seeded from stubs/seed,
 * over a transport that can be switched to answer unreachable. The test downloads once online and
 * checks the station count, the flags and the after-run callback. It then flips the offline flag
 * and downloads again, to see the failure shown while the catalog already kept is still counted.
 * Every executor runs its task inline, so each downloadNow call has finished before the assertions
 * after it.
 */
package com.talsatix.app.catalog

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.catalog.stations.StationCatalogService
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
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

class StationCatalogControllerTest {
    @TempDir
    lateinit var dir: File

    private val server = StubServer(Seed(File("stubs/seed")))
    private val http = HttpSyncTransport("http://127.0.0.1:${server.start(0)}")
    /**
     * Read on every exchange, so setting it mid-test makes later requests fail without rebuilding
     * the service or controller.
     */
    private var offline = false
    private val transport = SyncTransport { r ->
        if (offline) SyncAnswer.Unreachable(UnreachableReason.CONNECTION) else http.exchange(r)
    }
    private val direct = Executor { it.run() }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun aManualDownloadKeepsTheCatalogAndAFailedRunShowsAsFailed() {
        var afterRuns = 0
        val service = StationCatalogService(transport, dir, StationCatalogReader(), { 1_000_000L }, "http://127.0.0.1")
        // afterRuns counts calls of the trailing callback, which the test expects once after the
        // successful run.
        val catalog = StationCatalogController(service, direct, direct, direct, { _, _ -> }) { afterRuns++ }
        catalog.downloadNow()
        assertTrue(catalog.ui.status.stations > 0)
        assertFalse(catalog.ui.failed)
        assertFalse(catalog.ui.busy)
        assertEquals(1, afterRuns)

        offline = true
        catalog.downloadNow()
        assertTrue(catalog.ui.failed)
        // Still 1: the failed run does not call the after-run callback.
        assertEquals(1, afterRuns)
        // The kept catalog still counts while the run failed.
        assertTrue(catalog.ui.status.stations > 0)
    }
}
