/*
 * Tests the nearby-station helpers: distanceReading turns kilometres into a rounded reading in the
 * unit of a region code, roundPoint, pointText and parsePoint fix a location to two decimals and
 * back, and nearbyCacheKey builds a key from that text. The server test sends requests built by
 * nearbyRequest through HttpSyncTransport to a StubServer loaded from a seed folder, reads them
 * with parseNearbyWindow, and stops the server in finally.
 */
package com.talsatix.shared.nearby

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class NearbyTest {
    @Test
    fun distancesReadInTheRegionsUnitRounded() {
        // 9.43 km in a metric region reads as 9.4 with one decimal, while 12.3 km on the next line
        // reads as 12.0.
        assertEquals(DistanceReading(9.4, miles = false, under = false), distanceReading(9.43, "DE"))
        assertEquals(DistanceReading(12.0, miles = false, under = false), distanceReading(12.3, "FR"))
        // 10 km in the US reads as 6.2 with miles set, the mile value rounded to one decimal.
        assertEquals(DistanceReading(6.2, miles = true, under = false), distanceReading(10.0, "US"))
        // under is set for 0.4 km in DE and for 1.5 km in GB.
        assertEquals(true, distanceReading(0.4, "DE")!!.under)
        assertEquals(true, distanceReading(1.5, "GB")!!.under)
        // No distance gives no reading at all.
        assertNull(distanceReading(null, "DE"))
    }

    @Test
    fun pointsRoundToTwoDecimalsAndRoundTripAsText() {
        val p = roundPoint(52.51749, 13.40499)
        // 52.51749 rounds to 52.52 and 13.40499 to 13.4.
        assertEquals(GeoPoint(52.52, 13.4), p)
        // The text keeps two decimals, so 13.4 prints as 13.40.
        assertEquals("52.52,13.40", pointText(p))
        assertEquals(p, parsePoint(pointText(p)))
        assertEquals("nearby:p:52.52,13.40", nearbyCacheKey(p))
        // Latitude 91 is out of range, so it parses to null just like non-numeric text.
        assertNull(parsePoint("91,0"))
        assertNull(parsePoint("abc"))
    }

    @Test
    fun theServerOrdersStationsByDistanceFromThePointSent() {
        val server = StubServer(Seed(File("stubs/seed")))
        // Port 0 lets start pick a free port, which it returns for the origin.
        val origin = "http://127.0.0.1:${server.start(0)}"
        try {
            val t = HttpSyncTransport(origin)
            val paris = roundPoint(48.85, 2.35)
            // Asks for 3 stations near the point with no cursor; the answer is cast to
            // SyncAnswer.Http and its body read against origin.
            val w = parseNearbyWindow((t.exchange(nearbyRequest(paris, null, 3)) as SyncAnswer.Http).body, origin)!!
            assertEquals(NearbyBasis.POINT, w.basis)
            assertEquals(setOf("s4", "s5"), w.stations.take(2).map { it.station.id }.toSet())
            // The stations are expected to arrive already sorted by distanceKm, nearest first.
            assertEquals(w.stations.map { it.distanceKm!! }.sorted(), w.stations.map { it.distanceKm!! })
            val next = parseNearbyWindow((t.exchange(nearbyRequest(paris, w.nextCursor, 3)) as SyncAnswer.Http).body, origin)!!
            // The page fetched with nextCursor starts no nearer than the first page ended.
            assertEquals(true, next.stations.first().distanceKm!! >= w.stations.last().distanceKm!!)
            // Without a point the server answers on a COUNTRY basis.
            assertEquals(NearbyBasis.COUNTRY, parseNearbyWindow((t.exchange(nearbyRequest(null, null, 12)) as SyncAnswer.Http).body, origin)!!.basis)
            // An unknown basis value makes the whole window unreadable.
            assertNull(parseNearbyWindow("""{"basis": "moon", "stations": []}""", origin))
        } finally {
            server.stop()
        }
    }
}
