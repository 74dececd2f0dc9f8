/*
 * The offline station catalog as the app reads it: the rows of the kept snapshot, looked up by id,
 * place, name, genre, country or Radio Browser link.
 */
package com.talsatix.shared.catalog.stations

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.stationPath
import com.talsatix.shared.nearby.NearbyStation
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow
import java.text.Normalizer
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** One row of the snapshot: the station, where it is ([lat], [lng]) and its Radio Browser id. */
data class CatalogEntry(
    val station: CatalogStation,
    val lat: Double?,
    val lng: Double?,
    val rbUuid: String?,
)

/**
 * Reads the snapshot the [StationCatalogService] publishes; empty until one is published. Safe to
 * read from any thread.
 */
class StationCatalogReader {
    @Volatile
    internal var entries: List<CatalogEntry> = emptyList()

    /** The row of station [id], or null. */
    fun stationById(id: String): CatalogEntry? = entries.firstOrNull { it.station.id == id }

    /** Up to [limit] rows within [radiusKm] of ([lat], [lng]), nearest first. */
    fun nearby(lat: Double, lng: Double, radiusKm: Double, limit: Int): List<CatalogEntry> =
        withDistance(lat, lng).filter { it.second <= radiusKm }.take(limit.coerceAtLeast(0)).map { it.first }

    internal fun withDistance(lat: Double, lng: Double): List<Pair<CatalogEntry, Double>> =
        entries.mapNotNull { e ->
            val la = e.lat ?: return@mapNotNull null
            val lo = e.lng ?: return@mapNotNull null
            e to distanceKm(lat, lng, la, lo)
        }.sortedBy { it.second }
}

/** How far [nearbyStations] looks. */
const val NEARBY_RADIUS_KM = 300.0

/** The station of a snapshot row, as lists show it. */
fun uiStation(entry: CatalogEntry): CatalogStation = entry.station

/**
 * Up to [limit] stations whose name matches [query] (case and accents ignored): names starting with
 * it first, then names holding it, then stations whose city or genre holds it; by name within each.
 */
fun StationCatalogReader.searchRows(query: String, limit: Int): List<SearchRow> {
    val q = fold(query.trim())
    if (q.isEmpty()) return emptyList()
    return entries.mapNotNull { e ->
        val name = fold(e.station.name)
        val rank = when {
            name.startsWith(q) -> 0
            q in name -> 1
            q in fold(e.station.city.orEmpty()) || q in fold(e.station.genre.orEmpty()) -> 2
            else -> return@mapNotNull null
        }
        rank to e
    }.sortedWith(compareBy({ it.first }, { it.second.station.name.lowercase() }))
        .take(limit.coerceAtLeast(0))
        .map { searchRowOf(it.second.station) }
}

/** Up to [limit] stations within [NEARBY_RADIUS_KM] of ([lat], [lng]), nearest first, matched by distance. */
fun StationCatalogReader.nearbyStations(lat: Double, lng: Double, limit: Int): List<NearbyStation> =
    withDistance(lat, lng).filter { it.second <= NEARBY_RADIUS_KM }.take(limit.coerceAtLeast(0))
        .map { (e, km) -> NearbyStation(e.station, "distance", km) }

/** Up to [limit] stations filed under genre [slug] ([genreNameOf]), by name. */
fun StationCatalogReader.genreStations(slug: String, limit: Int): List<CatalogStation> =
    entries.map { it.station }.filter { genreNameOf(it.genre, slug) != null }
        .sortedBy { it.name.lowercase() }.take(limit.coerceAtLeast(0))

/** The stations of country [code] (ISO, any case), by name, from [offset], at most [limit]. */
fun StationCatalogReader.countryStations(code: String, limit: Int, offset: Int = 0): List<CatalogStation> =
    entries.map { it.station }.filter { it.country.equals(code, ignoreCase = true) }
        .sortedBy { it.name.lowercase() }.drop(offset.coerceAtLeast(0)).take(limit.coerceAtLeast(0))

/** The catalog row of the station that Radio Browser knows as [uuid]; null when none is linked. */
fun StationCatalogReader.linkedRow(uuid: String): SearchRow? =
    entries.firstOrNull { it.rbUuid.equals(uuid, ignoreCase = true) }?.let { searchRowOf(it.station) }

/**
 * The name, within a station's [genre] text (names parted by commas), whose slug is [slug]
 * (`"Jazz, Blues"` and `blues` give `Blues`); null when none.
 */
fun genreNameOf(genre: String?, slug: String): String? =
    genre?.split(',')?.map { it.trim() }?.firstOrNull { it.isNotEmpty() && slugOf(it) == slug }

private fun searchRowOf(s: CatalogStation): SearchRow = SearchRow(
    kind = ResultKind.STATION,
    id = s.id,
    slug = s.slug,
    title = s.name,
    image = s.logo,
    meta = listOfNotNull(s.genre, s.city, s.country?.uppercase()).joinToString(" · ").ifEmpty { null },
    sitePath = stationPath(s),
)

private fun fold(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

private fun slugOf(name: String): String = fold(name).replace(Regex("[^a-z0-9]+"), "-").trim('-')

private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}
