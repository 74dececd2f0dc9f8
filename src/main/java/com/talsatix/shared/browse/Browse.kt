/*
 * Browsing the catalogue: the radio hub (trending stations and genres), genre pages, countries and
 * country windows, the podcast and audiobook hubs with their facet tabs, and network pages, with
 * their request builders, cache keys and parsers.
 */
package com.talsatix.shared.browse

import com.talsatix.shared.catalog.CatalogBook
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.parseCatalogBook
import com.talsatix.shared.catalog.parseCatalogPodcast
import com.talsatix.shared.catalog.parseCatalogStation
import com.talsatix.shared.station.flag
import com.talsatix.shared.station.hasArray
import com.talsatix.shared.station.int
import com.talsatix.shared.station.jsonObjectOf
import com.talsatix.shared.station.objects
import com.talsatix.shared.station.str
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.JsonObject
import java.net.URI

/** The browse screens, each cached and revalidated on its own. */
enum class BrowseLeg { RADIO, COUNTRIES, GENRE, COUNTRY, PODCAST_HUB, BOOK_HUB, NETWORK, TOP_SHOWS }

/** The podcast hub's tabs, first one first; `genres` and `languages` are facet tabs. */
val PODCAST_HUB_TABS: List<String> = listOf("trending", "featured", "genres", "languages", "true-crime")

/** The audiobook hub's tabs, first one first; `genres` and `languages` are facet tabs. */
val BOOK_HUB_TABS: List<String> = listOf("all", "genres", "languages", "ai-read")

private val FACET_TABS = setOf("genres", "languages")

/** Stations per country window. */
const val COUNTRY_WINDOW = 30

/** A genre as a chip: its [name], [slug] and how many stations it has. */
data class GenreChip(val name: String, val slug: String, val count: Int)

/** The radio hub: trending stations and the genres. */
data class RadioHub(val trending: List<CatalogStation>, val genres: List<GenreChip>)

/** One page of a genre: its heading, station count, the page's stations and related genres. */
data class GenrePage(
    val name: String,
    val slug: String,
    val stationCount: Int,
    val page: Int,
    val hasNext: Boolean,
    val stations: List<CatalogStation>,
    val related: List<GenreChip>,
)

/** A country with stations; [region] is blank when it belongs to none. */
data class CountryRow(val id: String, val name: String, val code: String, val stationCount: Int, val region: String)

/** One window of a country's stations; [nextCursor] asks for the next one. */
data class CountryWindow(
    val stations: List<CatalogStation>,
    val total: Int,
    val nextCursor: String?,
    val hasMore: Boolean,
)

/** One facet value of a hub's facet tab: its [key] (sent as the filter), [name] and show count. */
data class HubRow(val key: String, val name: String, val count: Int)

/**
 * One page of the podcast or audiobook hub: the [shows] or [books] of the tab (or of the chosen
 * facet), or a facet tab's [rows]; [heading] names a chosen facet; [total] counts all matches.
 */
data class HubPage(
    val shows: List<CatalogPodcast>,
    val books: List<CatalogBook>,
    val rows: List<HubRow>,
    val heading: String?,
    val total: Int,
    val hasNext: Boolean,
)

/** A podcast network: its shows, counts and website host; [truncated] when not every show came. */
data class NetworkPage(
    val name: String,
    val shows: List<CatalogPodcast>,
    val showCount: Int,
    val episodeCount: Int?,
    val websiteHost: String?,
    val truncated: Boolean,
)

/** Whether [tab] of [leg]'s hub is a facet tab (a count list until a facet is chosen). */
fun hubTabHasFilter(leg: BrowseLeg, tab: String): Boolean =
    (leg == BrowseLeg.PODCAST_HUB || leg == BrowseLeg.BOOK_HUB) && tab in FACET_TABS

/** The hub leg's argument for [tab] and an optional facet [filter]: `tab` or `tab|filter`. */
fun hubArg(tab: String, filter: String?): String = if (filter == null) tab else "$tab|$filter"

/** [hubArg] read back into the tab and the filter; a null argument is the empty tab. */
fun splitHubArg(arg: String?): Pair<String, String?> {
    val a = arg.orEmpty()
    val bar = a.indexOf('|')
    return if (bar < 0) a to null else a.substring(0, bar) to a.substring(bar + 1)
}

/** The cache key of a browse screen: `browse:<leg>` or `browse:<leg>:<arg>`. */
fun browseKey(leg: BrowseLeg, arg: String?): String =
    "browse:${leg.name.lowercase()}" + (arg?.let { ":$it" } ?: "")

/** The network slug an author name links to ("Blue Wave Media" → "blue-wave-media"); null for a name without letters or digits. */
fun networkSlug(author: String): String? =
    author.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').ifEmpty { null }

/** Countries grouped by region, regions in first-seen order, the region-less group last. */
fun countryGroups(rows: List<CountryRow>): List<Pair<String, List<CountryRow>>> {
    val by = rows.groupBy { it.region }
    return by.filterKeys { it.isNotBlank() }.toList() + by.filterKeys { it.isBlank() }.toList()
}

private fun get(path: String, query: Map<String, String>?, etag: String?) = SyncRequest(null, "GET", path, query, etag, false)

/** The radio hub: GET `/api/browse/radio`, conditional on [etag]. */
fun radioHubRequest(etag: String?): SyncRequest = get("/api/browse/radio", null, etag)

/** The countries list: GET `/api/browse/countries`, conditional on [etag]. */
fun countriesRequest(etag: String?): SyncRequest = get("/api/browse/countries", null, etag)

/** Page [page] (from 1) of genre [slug]: GET `/api/browse/genres/<slug>` with `page`, conditional on [etag]. */
fun genrePageRequest(slug: String, page: Int, etag: String?): SyncRequest =
    get("/api/browse/genres/${slug.lowercase()}", mapOf("page" to page.toString()), etag)

/**
 * A window of country [id]'s stations: GET `/api/browse/countries/<id>/stations` with `limit`
 * ([COUNTRY_WINDOW]) and the `cursor` of the previous window (none for the first).
 */
fun countryWindowRequest(id: String, cursor: String?, etag: String?): SyncRequest =
    get(
        "/api/browse/countries/${id.lowercase()}/stations",
        buildMap {
            put("limit", COUNTRY_WINDOW.toString())
            cursor?.let { put("cursor", it) }
        },
        etag,
    )

private fun hubQuery(tab: String, filter: String?, page: Int) = buildMap {
    put("tab", tab)
    filter?.let { put("filter", it) }
    put("page", page.toString())
}

/** Page [page] of the podcast hub's [tab], narrowed to facet [filter]: GET `/api/browse/podcasts` with `tab`, `filter`, `page`. */
fun podcastHubRequest(tab: String, filter: String?, page: Int, etag: String? = null): SyncRequest =
    get("/api/browse/podcasts", hubQuery(tab, filter, page), etag)

/** Page [page] of the audiobook hub's [tab], narrowed to facet [filter]: GET `/api/browse/books` with `tab`, `filter`, `page`. */
fun bookHubRequest(tab: String, filter: String?, page: Int, etag: String? = null): SyncRequest =
    get("/api/browse/books", hubQuery(tab, filter, page), etag)

/** Network [slug]'s page: GET `/api/networks/<slug>`; null when [slug] is not a network slug. */
fun networkRequest(slug: String, etag: String?): SyncRequest? =
    slug.takeIf { it.isNotEmpty() && networkSlug(it) == it }?.let { get("/api/networks/$it", null, etag) }

private fun chips(list: List<JsonObject>): List<GenreChip> = list.mapNotNull { g ->
    val slug = g.str("slug") ?: return@mapNotNull null
    GenreChip(g.str("name") ?: slug, slug, g.int("count") ?: 0)
}

private fun stations(list: List<JsonObject>, origin: String) = list.mapNotNull { parseCatalogStation(it, origin) }

/** Reads the radio hub: `{"trending": [station], "genres": [{"name", "slug", "count"}]}`; null when it does not parse. */
fun parseRadioHub(body: String, origin: String): RadioHub? {
    val o = jsonObjectOf(body) ?: return null
    if (!o.hasArray("trending")) return null
    return RadioHub(stations(o.objects("trending"), origin), chips(o.objects("genres")))
}

/** Reads the countries: `{"countries": [{"id", "name", "code", "stationCount", "region"}]}`; null when it does not parse. */
fun parseCountries(body: String): List<CountryRow>? {
    val o = jsonObjectOf(body) ?: return null
    if (!o.hasArray("countries")) return null
    return o.objects("countries").mapNotNull { c ->
        val id = c.str("id") ?: return@mapNotNull null
        CountryRow(id, c.str("name") ?: id, c.str("code") ?: id.uppercase(), c.int("stationCount") ?: 0, c.str("region").orEmpty())
    }
}

/**
 * Reads a genre page: `{"name", "slug", "stationCount", "page", "hasNext", "stations": [station],
 * "related": [{"name", "slug", "count"}]}`; null when it does not parse.
 */
fun parseGenrePage(body: String, origin: String): GenrePage? {
    val o = jsonObjectOf(body) ?: return null
    val slug = o.str("slug") ?: return null
    if (!o.hasArray("stations")) return null
    val list = stations(o.objects("stations"), origin)
    return GenrePage(
        o.str("name") ?: slug, slug, o.int("stationCount") ?: list.size, o.int("page") ?: 1,
        o.flag("hasNext"), list, chips(o.objects("related")),
    )
}

/** Reads a country window: `{"stations": [station], "total", "nextCursor"}`; null when it does not parse. */
fun parseCountryWindow(body: String, origin: String): CountryWindow? {
    val o = jsonObjectOf(body) ?: return null
    if (!o.hasArray("stations")) return null
    val list = stations(o.objects("stations"), origin)
    val next = o.str("nextCursor")?.takeIf { it.isNotEmpty() }
    return CountryWindow(list, o.int("total") ?: list.size, next, next != null)
}

private fun parseHub(body: String, tab: String, filtered: Boolean, origin: String, leg: BrowseLeg): HubPage? {
    val o = jsonObjectOf(body) ?: return null
    val facetList = hubTabHasFilter(leg, tab) && !filtered
    val list = if (leg == BrowseLeg.PODCAST_HUB) "shows" else "books"
    if (!o.hasArray(if (facetList) "rows" else list)) return null
    val rows = if (!facetList) emptyList() else o.objects("rows").mapNotNull { r ->
        val key = r.str("key") ?: return@mapNotNull null
        HubRow(key, r.str("name") ?: key, r.int("count") ?: 0)
    }
    val shows = if (facetList || leg != BrowseLeg.PODCAST_HUB) emptyList() else o.objects(list).mapNotNull { parseCatalogPodcast(it, origin) }
    val books = if (facetList || leg != BrowseLeg.BOOK_HUB) emptyList() else o.objects(list).mapNotNull { parseCatalogBook(it, origin) }
    return HubPage(shows, books, rows, o.str("heading"), o.int("total") ?: (shows.size + books.size + rows.size), o.flag("hasNext"))
}

/**
 * Reads a podcast hub page of [tab]: `{"shows": [podcast], "total", "hasNext", "heading"}`, or on a
 * facet tab before a facet is chosen ([filtered] false) `{"rows": [{"key", "name", "count"}]}`.
 * Null when the list the tab needs is missing or the body does not parse.
 */
fun parsePodcastHub(body: String, tab: String, filtered: Boolean, origin: String): HubPage? =
    parseHub(body, tab, filtered, origin, BrowseLeg.PODCAST_HUB)

/** Reads an audiobook hub page of [tab]: as [parsePodcastHub], with `"books": [book]` for the shows. */
fun parseBookHub(body: String, tab: String, filtered: Boolean, origin: String): HubPage? =
    parseHub(body, tab, filtered, origin, BrowseLeg.BOOK_HUB)

/**
 * Reads a network page: `{"name", "shows": [podcast], "showCount", "episodeCount", "website",
 * "truncated"}`; the website is shown by its host. Null when it does not parse.
 */
fun parseNetworkPage(body: String, origin: String): NetworkPage? {
    val o = jsonObjectOf(body) ?: return null
    val name = o.str("name") ?: return null
    if (!o.hasArray("shows")) return null
    val shows = o.objects("shows").mapNotNull { parseCatalogPodcast(it, origin) }
    val host = o.str("website")?.let { runCatching { URI(it).host }.getOrNull() }?.removePrefix("www.")
    return NetworkPage(name, shows, o.int("showCount") ?: shows.size, o.int("episodeCount"), host, o.flag("truncated"))
}
