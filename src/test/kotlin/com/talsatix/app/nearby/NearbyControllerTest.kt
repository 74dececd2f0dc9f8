/*
 * Tests NearbyController's station list against StandIn's transport, with an in-memory cache, a
 * map-backed DeviceSettings and a location source that returns a fixed point or null. Each test
 * sets a tab and a permission answer before start() or openList(), then reads c.ui or c.list. The
 * paging test passes localNearby, so the rows come from a 45-row list built in the test.
 */
package com.talsatix.app.nearby

import com.talsatix.app.home.MemCache
import com.talsatix.app.home.StandIn
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.nearby.NearbyStation
import com.talsatix.shared.nearby.StationTab
import com.talsatix.stubs.location.SettingLocationSource
import com.talsatix.ui.platform.DeviceSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NearbyControllerTest {
    private val stand = StandIn()
    /**
     * Backs the DeviceSettings below and lives as long as one test instance, so values put during
     * a test can be read back in the same test.
     */
    private val saved = mutableMapOf<String, String>()
    private val settings = object : DeviceSettings {
        override fun get(key: String): String? = saved[key]
        override fun put(key: String, value: String) { saved[key] = value }
    }

    /**
     * point is a "latitude,longitude" string, and null means no location fix. The pause argument
     * is an empty lambda.
     */
    private fun nearby(point: String?) = NearbyController(
        MemCache(), settings, SettingLocationSource { point }, stand.transport,
        direct, direct, direct, { 0L }, quiet, stand.origin, pause = {},
    )

    @AfterEach
    fun stop() = stand.stop()

    @Test
    fun aGrantedFixListsTheClosestStationsWithDistances() {
        val c = nearby("52.52,13.40")
        // The tab and the permission answer are set before start(), so start() already sees both.
        c.pickTab(StationTab.NEARBY)
        c.onPermission(granted = true, blocked = false)
        c.start()
        assertEquals(NearbyBasis.POINT, c.ui.basis)
        assertEquals(NearbyState.OK, c.ui.state)
        // The first station must be in Germany ("de") and carry a distance, which shows the list
        // was built around the given point.
        assertTrue(c.ui.stations.first().station.country == "de")
        assertTrue(c.ui.stations.first().distanceKm != null)
    }

    @Test
    fun aDeniedFixLeavesTheBasisToTheServer() {
        val c = nearby(null)
        c.pickTab(StationTab.NEARBY)
        // With no point and permission blocked, the basis must not be POINT, yet the list still
        // loads.
        c.onPermission(granted = false, blocked = true)
        c.start()
        assertNotEquals(NearbyBasis.POINT, c.ui.basis)
        assertEquals(NearbyState.OK, c.ui.state)
    }

    @Test
    fun theListPagesThroughTheDeviceCatalogue12Then30() {
        // Builds 45 rows, d1 to d45, whose distances run 1.0 to 45.0.
        val rows = (1..45).map { NearbyStation(CatalogStation("d$it", "d-$it", "Station $it"), "distance", it.toDouble()) }
        val c = NearbyController(
            MemCache(), settings, SettingLocationSource { "48.85,2.35" }, stand.transport,
            direct, direct, direct, { 0L }, quiet, stand.origin, pause = {}, localNearby = { _, _ -> rows },
        )
        c.onPermission(granted = true, blocked = false)
        c.openList()
        // Paging: the first page holds 12 rows, and loadMore adds up to 30, giving 12 + 30 = 42.
        // The next loadMore adds the last 3 to reach 45, and hasMore turns false.
        assertEquals(12, c.list.stations.size)
        c.loadMore()
        assertEquals(42, c.list.stations.size)
        c.loadMore()
        assertEquals(rows.map { it.station.id }, c.list.stations.map { it.station.id })
        assertFalse(c.list.hasMore)
    }
}
