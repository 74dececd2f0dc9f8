/*
 * Checks RadioBrowserSource.search against a local StubServer: station names matched by a query,
 * stream addresses on the same base, the "rb:" catalog id, and the result limit. It then checks an
 * unreachable directory and a JSON body that is not a list.
 */
package com.talsatix.shared.sources.radiobrowser

import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.ServerSocket

class RadioBrowserSourceTest {
    @Test
    fun searchFindsStationsByNameHidesBrokenOnesAndReportsAnUnreachableDirectory() {
        val server = StubServer(Seed(File("stubs/seed")))
        val base = "http://127.0.0.1:${server.start(0)}"
        try {
            val rows = (RadioBrowserSource(base).search("jazz") as RbAnswer.Ok).rows
            // The set comparison ignores the order of results.
            assertEquals(setOf("Spree Jazz", "Brooklyn Jazz", "Canal Jazz Paris", "Harbour Jazz FM"), rows.map { it.name }.toSet())
            // The stream address points back at the base the source was given.
            assertTrue(rows.first { it.name == "Spree Jazz" }.stream!!.startsWith("$base/stream/"))
            assertEquals("rb:" + rows[0].uuid, rows[0].toCatalogStation().id)
            assertEquals(1, (RadioBrowserSource(base).search("jazz", limit = 1) as RbAnswer.Ok).rows.size)
        } finally {
            server.stop()
        }
        // The socket is bound and then closed, so connecting to that port fails and search reports
        // NETWORK.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(RbAnswer.Unavailable(RbOff.NETWORK), RadioBrowserSource("http://127.0.0.1:$closed").search("jazz"))
        // A top-level object where a list is expected parses to null.
        assertNull(parseRbStations("""{"not": "a list"}"""))
    }
}
