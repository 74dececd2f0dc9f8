/*
 * Stations near the listener: the point a fix gives (rounded and stored as text), whether the
 * device location is used, the station-tab choice, the nearby window request and parser, its
 * cache key and freshness, and how a distance reads in kilometres or miles.
 */
package com.talsatix.shared.nearby

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.ShelfCard
import com.talsatix.shared.catalog.parseCatalogStation
import com.talsatix.shared.catalog.stationCard
import com.talsatix.shared.station.double
import com.talsatix.shared.station.hasArray
import com.talsatix.shared.station.jsonObjectOf
import com.talsatix.shared.station.obj
import com.talsatix.shared.station.objects
import com.talsatix.shared.station.str
import com.talsatix.shared.sync.SyncRequest
import java.util.Locale
import kotlin.math.roundToLong

/** A stored answer is shown without asking again for this long. */
const val NEARBY_FRESH_MS = 30 * 60_000L

/** A point on the globe in degrees. */
data class GeoPoint(val lat: Double, val lng: Double)

/** What a nearby answer is based on: the point sent, the caller's network address, or its country. */
enum class NearbyBasis { POINT, IP, COUNTRY }

/** Whether nearby uses the device location ([DEVICE]) or leaves it to the server ([REGION]). */
enum class NearbyMode { DEVICE, REGION }

/** The home station tabs; [wire] is the stored `home.stationTab` value. */
enum class StationTab(val wire: String) { RANKED("ranked"), NEARBY("nearby"), YOURS("yours") }

/** One nearby station: how it matched (`distance`, `city`, `region`, `country`) and its distance when known. */
data class NearbyStation(val station: CatalogStation, val match: String, val distanceKm: Double?)

/** One window of nearby stations; [nextCursor] asks for the next window. */
data class NearbyWindow(val basis: NearbyBasis, val stations: List<NearbyStation>, val nextCursor: String?)

/** A distance as shown: [value] in km or [miles], or [under] one unit. */
data class DistanceReading(val value: Double, val miles: Boolean, val under: Boolean)

/** Regions that read distances in miles. */
private val MILE_REGIONS = setOf("US", "GB", "LR", "MM")

/** The stored tab, RANKED when missing or unknown. */
fun stationTab(stored: String?): StationTab = StationTab.entries.firstOrNull { it.wire == stored } ?: StationTab.RANKED

/** The `nearby.use` setting after the listener answered the location ask. */
fun useSettingAfter(granted: Boolean): String = if (granted) "on" else "off"

/** The mode: the device location when permitted and not switched off (`nearby.use` = "off"). */
fun nearbyMode(hasPermission: Boolean, use: String?): NearbyMode =
    if (hasPermission && use != "off") NearbyMode.DEVICE else NearbyMode.REGION

/** A fix rounded to two decimals (about a kilometre), the precision that is sent and stored. */
fun roundPoint(lat: Double, lng: Double): GeoPoint = GeoPoint(round2(lat), round2(lng))

private fun round2(v: Double): Double = (v * 100).roundToLong() / 100.0

/** A point as stored and keyed: `lat,lng` with two decimals. */
fun pointText(p: GeoPoint): String = String.format(Locale.ROOT, "%.2f,%.2f", p.lat, p.lng)

/** A stored point read back; null when missing, malformed or off the globe. */
fun parsePoint(text: String?): GeoPoint? {
    val parts = text?.split(',') ?: return null
    if (parts.size != 2) return null
    val lat = parts[0].trim().toDoubleOrNull() ?: return null
    val lng = parts[1].trim().toDoubleOrNull() ?: return null
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
    return roundPoint(lat, lng)
}

/** The cache key of the nearby answer: `nearby:p:<point>` around a point, `nearby:auto` without. */
fun nearbyCacheKey(point: GeoPoint?): String = point?.let { "nearby:p:${pointText(it)}" } ?: "nearby:auto"

/** Whether an answer stored at [storedAtMs] is still fresh at [nowMs] (a clock gone back is not). */
fun nearbyFresh(storedAtMs: Long, nowMs: Long): Boolean = nowMs - storedAtMs in 0 until NEARBY_FRESH_MS

/**
 * A nearby window: GET `/api/nearby` with `lat`/`lng` of [point] (none lets the server place the
 * caller), the `cursor` of the previous window and `limit`.
 */
fun nearbyRequest(point: GeoPoint?, cursor: String?, limit: Int): SyncRequest =
    SyncRequest(
        null, "GET", "/api/nearby",
        buildMap {
            point?.let {
                val (lat, lng) = pointText(it).split(',')
                put("lat", lat)
                put("lng", lng)
            }
            cursor?.let { put("cursor", it) }
            put("limit", limit.toString())
        },
        null, false,
    )

/**
 * Reads a nearby window: `{"basis": "point"|"ip"|"country", "stations": [{"station": {station},
 * "match", "distanceKm"}], "nextCursor"}`. Null when it does not parse or the basis is unknown.
 */
fun parseNearbyWindow(body: String, origin: String): NearbyWindow? {
    val o = jsonObjectOf(body) ?: return null
    val basis = NearbyBasis.entries.firstOrNull { it.name.equals(o.str("basis"), ignoreCase = true) } ?: return null
    if (!o.hasArray("stations")) return null
    val stations = o.objects("stations").mapNotNull { s ->
        val station = s.obj("station")?.let { parseCatalogStation(it, origin) } ?: return@mapNotNull null
        NearbyStation(station, s.str("match") ?: "country", s.double("distanceKm"))
    }
    return NearbyWindow(basis, stations, o.str("nextCursor")?.takeIf { it.isNotEmpty() })
}

/** Whether a station that matched this way shows its distance: only a match by distance does. */
fun showsDistance(match: String): Boolean = match == "distance"

/**
 * How [km] reads in [region]: miles in the regions that use them, otherwise kilometres; below one
 * unit it reads as "under 1"; under 10 it keeps one decimal, from 10 it is whole. Null without a
 * distance or for a negative one.
 */
fun distanceReading(km: Double?, region: String): DistanceReading? {
    if (km == null || km < 0 || km.isNaN()) return null
    val miles = region.uppercase(Locale.ROOT) in MILE_REGIONS
    val v = if (miles) km / 1.609344 else km
    if (v < 1) return DistanceReading(1.0, miles, under = true)
    val rounded = if (v < 10) (v * 10).roundToLong() / 10.0 else v.roundToLong().toDouble()
    return DistanceReading(rounded, miles, under = false)
}

/** A nearby station as a home shelf card: the station's card with the [distance] text, or its city or country, as subtitle. */
fun nearbyCard(s: NearbyStation, distance: String?): ShelfCard =
    stationCard(s.station).copy(subtitle = distance ?: s.station.city ?: s.station.country?.uppercase(Locale.ROOT))
