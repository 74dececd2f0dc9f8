/*
 * Runs the station catalog service against a local stub server that serves the catalog routes from
 * the seed folder, with a temp directory for storage and a clock the test moves by hand. One test
 * traces a first download, the kept data, a skipped automatic run, a conditional refetch and
 * republishing on a new start; the other checks that each failure kind is reported while the
 * stored snapshot stays usable.
 */
package com.talsatix.shared.catalog.stations

import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import com.talsatix.stubs.server.CatalogRoutes
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

class StationCatalogServiceTest {
    @TempDir
    lateinit var dir: File

    /**
     * Started during construction on port 0, so it listens on any free port and the origin is
     * built from the port it returns; stop runs after each test.
     */
    private val server = StubServer(Seed(File("stubs/seed")), listOf(CatalogRoutes))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    /**
     * Read by each service through its time lambda; tests advance it to see whether the last sync
     * time is renewed.
     */
    private var now = 1_000_000L

    @AfterEach
    fun stop() = server.stop()

    /** A plain GET transport to the stand-in server, carrying the etag. */
    private val http = SyncTransport { r ->
        try {
            val c = URI(origin + r.path).toURL().openConnection() as HttpURLConnection
            // Sends the kept etag as If-None-Match so the server can answer 304; the body is read
            // only on 200, so a 304 or an error carries an empty body.
            r.etag?.let { c.setRequestProperty("If-None-Match", it) }
            val status = c.responseCode
            val body = if (status == 200) c.inputStream.readBytes().decodeToString() else ""
            SyncAnswer.Http(status, c.contentType ?: "", c.getHeaderField("ETag"), null, body)
        } catch (e: IOException) {
            // An IO failure such as a refused connection becomes an unreachable answer instead of
            // throwing.
            SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
        }
    }

    /**
     * Every service built here shares the same directory, so a later service finds what an earlier
     * one stored.
     */
    private fun service(transport: SyncTransport = http, reader: StationCatalogReader = StationCatalogReader()) =
        StationCatalogService(transport, dir, reader, { now }, origin)

    @Test
    fun downloadsKeepsAndReports() {
        val first = service()
        // Nothing is stored yet, so a snapshot is due.
        assertTrue(first.status().snapshotDue)
        assertEquals(CatalogRunReport.Updated(12), first.run(manual = false))
        assertEquals("Berlin Pop", first.reader.stationById("s1")?.station?.name)
        // The DE lookup is limited to 2 and yields s1 then s3.
        assertEquals(listOf("s1", "s3"), first.reader.countryStations("DE", 2).map { it.id })
        val status = first.status()
        assertEquals(12, status.stations)
        assertEquals(now, status.lastSyncMs)
        assertFalse(status.snapshotDue)
        assertTrue(status.sizeBytes > 0)

        // Fresh: an automatic run asks nothing; a manual one gets a 304 and renews the time.
        assertEquals(CatalogRunReport.NotDue, first.run(manual = false))
        now += 5_000
        assertEquals(CatalogRunReport.Unchanged, first.run(manual = true))
        assertEquals(now, first.status().lastSyncMs)

        // A new start publishes what is kept, before any run.
        val again = service(transport = { error("no network needed") })
        again.publish()
        assertEquals(12, again.status().stations)
        // Nearby lookup around the given point, limited to 2, yields s1 then s2.
        assertEquals(listOf("s1", "s2"), again.reader.nearbyStations(52.52, 13.40, 2).map { it.station.id })
        assertEquals("Spree Jazz", again.reader.searchRows("spree", 5).single().title)
    }

    @Test
    fun failuresAreReportedAndKeepTheOldSnapshot() {
        // An unreachable answer maps to NETWORK, and a 200 with broken JSON to PARSE.
        assertEquals(CatalogRunReport.Failed(CatalogFailure.NETWORK), service(transport = { SyncAnswer.Unreachable(UnreachableReason.CONNECTION) }).run(true))
        assertEquals(CatalogRunReport.Failed(CatalogFailure.PARSE), service(transport = { SyncAnswer.Http(200, "application/json", null, null, "{oops") }).run(true))
        // Stores a good snapshot so the next failure has something to keep.
        service().run(true)
        // A 503 is reported as NETWORK too.
        assertEquals(CatalogRunReport.Failed(CatalogFailure.NETWORK), service(transport = { SyncAnswer.Http(503, "", null, null, "") }).run(true))
        // After that failed run a new service still publishes the 12 stations kept earlier.
        assertEquals(12, service(transport = { error("unused") }).also { it.publish() }.status().stations)
        // The trailing lambda returns false, which makes even a manual run report Disabled.
        assertEquals(CatalogRunReport.Disabled, StationCatalogService(http, dir, StationCatalogReader(), { now }, origin) { false }.run(true))
    }
}
