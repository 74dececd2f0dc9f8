/*
 * Search: the query rules (normalising, the recent list), the results page request with its tab,
 * sort, verified flag and facet filters, the page parser, and where a result row opens.
 */
package com.talsatix.shared.search

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.absoluteUrl
import com.talsatix.shared.station.flag
import com.talsatix.shared.station.hasArray
import com.talsatix.shared.station.int
import com.talsatix.shared.station.jsonObjectOf
import com.talsatix.shared.station.obj
import com.talsatix.shared.station.objects
import com.talsatix.shared.station.stationHint
import com.talsatix.shared.station.str
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The shortest query the server is asked for. */
const val QUERY_MIN = 2

/** The longest query kept; longer input is refused. */
const val QUERY_MAX = 100

/** How many recent queries are kept. */
const val RECENT_MAX = 10

/** Rows per results page. */
const val SEARCH_PAGE_SIZE = 20

/** The search tabs; [wire] is the `tab` parameter. */
enum class SearchTab(val wire: String) { ALL("all"), RADIO("radio"), PODCAST("podcast") }

/** What a result row is. */
enum class ResultKind(val wire: String) { STATION("station"), PODCAST("podcast"), BOOK("book") }

/** The result orders; [param] is the `sort` parameter. */
enum class SearchSort(val param: String) { RELEVANCE("relevance"), POPULARITY("popular"), NEWEST("newest") }

/** The facets a search can be narrowed by; [param] is the query parameter. */
enum class FilterKind(val param: String) { GENRE("genre"), COUNTRY("country"), LANGUAGE("language") }

/** Whether typed text can be searched. */
enum class QueryStatus { EMPTY, TOO_SHORT, TOO_LONG, OK }

/** Typed text normalised: the [text] to search and its [status]. */
data class NormalizedQuery(val text: String, val status: QueryStatus)

/** One result row; [sitePath] is where the site shows it when the app has no screen for it. */
data class SearchRow(
    val kind: ResultKind,
    val id: String,
    val slug: String,
    val title: String,
    val image: String?,
    val meta: String?,
    val sitePath: String,
    val verified: Boolean = false,
)

/** One value a facet offers: what is shown ([label]) and what is sent ([value]). */
data class Facet(val label: String, val value: String)

/** The facet values a results page offers, per kind. */
data class SearchFacets(
    val country: List<Facet> = emptyList(),
    val genre: List<Facet> = emptyList(),
    val language: List<Facet> = emptyList(),
) {
    /** The values of [kind]. */
    fun of(kind: FilterKind): List<Facet> = when (kind) {
        FilterKind.COUNTRY -> country
        FilterKind.GENRE -> genre
        FilterKind.LANGUAGE -> language
    }
}

/** The results options: [sort], only [verified] rows, and one value per facet in [filters]. */
data class SearchOptions(
    val sort: SearchSort = SearchSort.RELEVANCE,
    val verified: Boolean = false,
    val filters: Map<FilterKind, String> = emptyMap(),
) {
    /** How many facets are narrowed. */
    val filterCount: Int get() = filters.size

    /** The value [kind] is narrowed to, or null. */
    fun filter(kind: FilterKind): String? = filters[kind]

    /** These options with [kind] narrowed to [value]; a null or blank value removes it. */
    fun withFilter(kind: FilterKind, value: String?): SearchOptions =
        copy(filters = if (value.isNullOrBlank()) filters - kind else filters + (kind to value))

    /** These options without any facet filter (sort and verified stay). */
    fun cleared(): SearchOptions = copy(filters = emptyMap())
}

/** One results page: its [rows], how many match in all ([total]) and the [facets] offered. */
data class SearchPage(val rows: List<SearchRow>, val total: Int, val facets: SearchFacets)

private val SPACES = Regex("\\s+")

/** [text] trimmed with inner whitespace collapsed, and whether it can be searched. */
fun normalizeQuery(text: String): NormalizedQuery {
    val t = text.trim().replace(SPACES, " ")
    val status = when {
        t.isEmpty() -> QueryStatus.EMPTY
        t.length < QUERY_MIN -> QueryStatus.TOO_SHORT
        t.length > QUERY_MAX -> QueryStatus.TOO_LONG
        else -> QueryStatus.OK
    }
    return NormalizedQuery(t, status)
}

/** The recent list after searching [query]: it comes first, an earlier equal query (ignoring case) goes, at most [RECENT_MAX]. */
fun rememberRecent(recent: List<String>, query: String): List<String> =
    (listOf(query) + recent.filterNot { it.equals(query, ignoreCase = true) }).take(RECENT_MAX)

/** The recent list as stored: a JSON array of strings. */
fun encodeRecent(list: List<String>): String = JsonArray(list.map { JsonPrimitive(it) }).toString()

/** The stored recent list; empty when missing or not a JSON array of strings. */
fun decodeRecent(stored: String?): List<String> {
    if (stored.isNullOrBlank()) return emptyList()
    val arr = try {
        Json.parseToJsonElement(stored) as? JsonArray
    } catch (e: IllegalArgumentException) {
        null
    } ?: return emptyList()
    return arr.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull }.take(RECENT_MAX)
}

/**
 * A results page: GET `/api/search` with `q` (the normalised [query]), `tab`, `page` (from 1),
 * `limit` ([SEARCH_PAGE_SIZE]), `sort`, `verified=1` when set and one parameter per facet filter
 * (`genre`, `country`, `language`). Null when the query cannot be searched.
 */
fun searchPageRequest(query: String, tab: SearchTab, page: Int = 1, options: SearchOptions = SearchOptions()): SyncRequest? {
    val q = normalizeQuery(query)
    if (q.status != QueryStatus.OK || page < 1) return null
    val params = linkedMapOf(
        "q" to q.text,
        "tab" to tab.wire,
        "page" to page.toString(),
        "limit" to SEARCH_PAGE_SIZE.toString(),
        "sort" to options.sort.param,
    )
    if (options.verified) params["verified"] = "1"
    FilterKind.entries.forEach { kind -> options.filter(kind)?.let { params[kind.param] = it } }
    return SyncRequest(null, "GET", "/api/search", params, null, false)
}

/**
 * Reads a results page: `{"total", "rows": [{"kind": "station"|"podcast"|"book", "id", "slug",
 * "title", "image", "meta", "sitePath", "verified"}], "facets": {"country"|"genre"|"language":
 * [{"label", "value"}]}}`. Rows of kinds [tab] does not hold, or of unknown kinds, are dropped.
 * Null when the body does not parse or has no rows list.
 */
fun parseSearchPage(body: String, origin: String, tab: SearchTab): SearchPage? {
    val o = jsonObjectOf(body) ?: return null
    if (!o.hasArray("rows")) return null
    val rows = o.objects("rows").mapNotNull { r ->
        val kind = ResultKind.entries.firstOrNull { it.wire == r.str("kind") } ?: return@mapNotNull null
        if (!tabHolds(tab, kind)) return@mapNotNull null
        val id = r.str("id") ?: return@mapNotNull null
        val title = r.str("title") ?: return@mapNotNull null
        SearchRow(
            kind, id, r.str("slug").orEmpty(), title, absoluteUrl(origin, r.str("image")), r.str("meta"),
            r.str("sitePath").orEmpty(), r.flag("verified"),
        )
    }
    val f = o.obj("facets")
    fun facets(name: String): List<Facet> = f?.objects(name).orEmpty().mapNotNull { v ->
        val value = v.str("value") ?: return@mapNotNull null
        Facet(v.str("label") ?: value, value)
    }
    return SearchPage(rows, o.int("total") ?: rows.size, SearchFacets(facets("country"), facets("genre"), facets("language")))
}

private fun tabHolds(tab: SearchTab, kind: ResultKind): Boolean = when (tab) {
    SearchTab.ALL -> true
    SearchTab.RADIO -> kind == ResultKind.STATION
    SearchTab.PODCAST -> kind == ResultKind.PODCAST
}

/** The app screen a row opens: a station plays, a podcast opens its show, a book its page; null without a slug. */
fun rowScreen(row: SearchRow): Screen? {
    if (row.slug.isBlank()) return null
    return when (row.kind) {
        ResultKind.STATION -> Screen.PlayStation(row.slug, stationHint(row.title, row.image))
        ResultKind.PODCAST -> Screen.Show(row.slug)
        ResultKind.BOOK -> Screen.Book(row.slug)
    }
}
