package com.talsatix.app.artwork

import com.talsatix.app.home.HomeUi
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.catalog.stations.uiStation
import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind

// Selection of station logos worth keeping offline. Only logo URLs under
// `<origin>/api/logos/` that end in a version parameter (`?v=<12 lowercase hex>` or
// `&v=<12 lowercase hex>`) are accepted; unversioned logo URLs are rejected.
private val VERSIONED = Regex("[?&]v=[0-9a-f]{12}$")

// Bounds for the nearest-stations query and the number of recent stations considered.
private const val NEAREST_RADIUS_KM = 150.0
private const val NEAREST_COUNT = 200
/**
 * Non-station rows are filtered out before this limit, so they never use it up.
 */
private const val RECENT_STATIONS = 50

// Collects the versioned logo URLs under [origin] from the groups, in order and without
// duplicates, stopping once [cap] URLs have been collected.
fun selectLogos(
    groups: List<List<String?>>,
    origin: String = "https://stations.example",
    cap: Int = 300,
): List<String> {
    // With the trailing slash added here, an origin that already ends in a slash matches nothing.
    val prefix = "$origin/api/logos/"
    // Insertion order keeps earlier groups ahead of later ones. A URL repeated across groups is
    // kept once, at its first position.
    val seen = LinkedHashSet<String>()
    for (group in groups) {
        for (uri in group) {
            // Checked before each candidate, so a cap of zero or less returns an empty list.
            // Duplicates never count toward the cap.
            if (seen.size >= cap) return seen.toList()
            // Null entries are skipped. The pattern is anchored at the end, so a version followed
            // by further parameters is rejected.
            if (uri != null && uri.startsWith(prefix) && VERSIONED.containsMatchIn(uri)) seen.add(uri)
        }
    }
    return seen.toList()
}

// Station ids shown on the home screen: the `radio:` cards with a logo on each shelf (prefix
// stripped) and the station of a hero block, if any.
fun homeStationIds(blocks: List<HomeBlock>): List<String> =
    blocks.flatMap { block ->
        when (block) {
            is HomeBlock.Shelf ->
                block.cards.filter { it.logo && it.id.startsWith("radio:") }
                    .map { it.id.removePrefix("radio:") }
            is HomeBlock.Hero -> listOfNotNull(block.hero.station?.id)
            else -> emptyList()
        }
    }

// [LogoSources] over the local store and the offline catalog. Favourite and recent station
// rows and home station ids are resolved to logos through [logoOf]; the nearest stations are
// queried around the current point, or yield nothing when there is no point. Every source is
// evaluated lazily.
fun storeLogoSources(
    store: LocalStore,
    reader: StationCatalogReader,
    home: () -> HomeUi?,
    point: () -> GeoPoint?,
    account: () -> AccountId = { AccountId.DEVICE },
): LogoSources = LogoSources(
    favourites = {
        store.libraryRows(account(), LibraryList.FAVOURITE_STATION)
            .filter { it.kind == RecordKind.STATION }
            .map { logoOf(reader, it.id) }
    },
    recents = {
        store.recents(account()).filter { it.kind == RecordKind.STATION }
            .take(RECENT_STATIONS)
            .map { logoOf(reader, it.id) }
    },
    home = { homeStationIds(home()?.blocks ?: emptyList()).map { logoOf(reader, it) } },
    nearest = {
        val p = point()
        if (p == null) emptyList()
        else reader.nearby(p.lat, p.lng, NEAREST_RADIUS_KM, NEAREST_COUNT).map { uiStation(it).logo }
    },
)

// Looks a station id up in the catalog and returns its list logo, or null if unknown.
private fun logoOf(reader: StationCatalogReader, id: String): String? =
    reader.stationById(id)?.let { uiStation(it).logo }
