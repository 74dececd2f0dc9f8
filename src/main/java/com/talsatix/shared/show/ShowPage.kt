/*
 * A podcast's page: the show with its episodes in one sort order, page by page; its request and
 * parser, the sections and list rows the page renders, and the episode filters.
 */
package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.parseCatalogEpisode
import com.talsatix.shared.catalog.parseCatalogPodcast
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** The order of a show's episodes; OTHER is an order the app has no name for. */
enum class ShowSort(val wire: String) {
    SERIES("series"),
    NEWEST("newest"),
    OLDEST("oldest"),
    OTHER("other"),
}

/** The orders the sort sheet offers. */
val SHOW_SORT_CHOICES: List<ShowSort> = listOf(ShowSort.NEWEST, ShowSort.OLDEST, ShowSort.SERIES)

/** The show itself: its catalog record, notes and website. */
data class ShowInfo(
    val podcast: CatalogPodcast,
    val description: String?,
    val website: String?,
)

/** One page of a show: [episodes] in [sort] order; [page] is 1-based, [hasNext] tells there is more. */
data class ShowPage(
    val show: ShowInfo,
    val episodes: List<CatalogEpisode>,
    val page: Int,
    val hasNext: Boolean,
    val sort: ShowSort,
)

/** The screen-cache key of a show's first page. */
fun showKey(slug: String): String = "show/$slug"

/**
 * GET /api/podcasts/<slug> with `page` (1-based) and, when given, `sort`
 * (newest|oldest|series); [etag] makes it conditional. Null for a page below 1 or an OTHER sort.
 */
fun showPageRequest(slug: String, page: Int, etag: String?, sort: ShowSort? = null): SyncRequest? {
    if (page < 1 || sort == ShowSort.OTHER) return null
    val query = LinkedHashMap<String, String>()
    query["page"] = page.toString()
    sort?.let { query["sort"] = it.wire }
    return SyncRequest(null, "GET", "/api/podcasts/$slug", query, etag, false)
}

/**
 * Reads a show page: `{"podcast": {podcast}, "description"?, "website"?, "episodes":
 * [{episode}], "page", "hasNext", "sort"}`; relative URLs are made absolute against [origin].
 * An unknown sort reads as OTHER. Null when the body does not parse or has no podcast.
 */
fun parseShowPage(body: String, origin: String): ShowPage? {
    val o = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
    val podcast = (o["podcast"] as? JsonObject)?.let { parseCatalogPodcast(it, origin) } ?: return null
    val episodes = (o["episodes"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { e -> parseCatalogEpisode(e, origin) } }
    val sortWire = (o["sort"] as? JsonPrimitive)?.contentOrNull
    return ShowPage(
        show = ShowInfo(podcast, (o["description"] as? JsonPrimitive)?.contentOrNull, (o["website"] as? JsonPrimitive)?.contentOrNull),
        episodes = episodes,
        page = (o["page"] as? JsonPrimitive)?.intOrNull ?: 1,
        hasNext = (o["hasNext"] as? JsonPrimitive)?.booleanOrNull ?: false,
        sort = ShowSort.entries.firstOrNull { it.wire == sortWire } ?: ShowSort.OTHER,
    )
}

/** The parts of a show page, top to bottom. */
enum class ShowSection { HERO, PLAY, ABOUT, EPISODES, MORE_BUTTON, SITE }

/**
 * The sections [page] shows: the hero and play control, About when the show has notes or a
 * website, the episodes, the load-more button while [ShowPage.hasNext], and the site link.
 * [extra] (rows added by load more) counts as episodes too.
 */
fun showSections(page: ShowPage, extra: List<CatalogEpisode>): List<ShowSection> = buildList {
    add(ShowSection.HERO)
    if (page.episodes.isNotEmpty() || extra.isNotEmpty()) add(ShowSection.PLAY)
    if (page.show.description != null || page.show.website != null) add(ShowSection.ABOUT)
    add(ShowSection.EPISODES)
    if (page.hasNext) add(ShowSection.MORE_BUTTON)
    add(ShowSection.SITE)
}

/** A row of the episode list: an episode, or the heading before the first episode of a season. */
sealed class ShowListRow {
    data class Episode(val episode: CatalogEpisode) : ShowListRow()

    /** The heading of [season], standing before episode [beforeId]. */
    data class SeasonHead(val season: Int, val beforeId: String) : ShowListRow()
}

/** The list rows of [episodes]: in SERIES order a season heading goes before each new season. */
fun showListRows(sort: ShowSort, episodes: List<CatalogEpisode>): List<ShowListRow> = buildList {
    var last: Int? = null
    for (e in episodes) {
        val season = e.season
        if (sort == ShowSort.SERIES && season != null && season != last) add(ShowListRow.SeasonHead(season, e.id))
        if (season != null) last = season
        add(ShowListRow.Episode(e))
    }
}

/**
 * [rows] with only the episodes that pass [keep]; a season heading stays only when an episode
 * of its season is kept after it.
 */
fun filterRows(rows: List<ShowListRow>, keep: (CatalogEpisode) -> Boolean): List<ShowListRow> {
    val out = ArrayList<ShowListRow>()
    var head: ShowListRow.SeasonHead? = null
    for (r in rows) when (r) {
        is ShowListRow.SeasonHead -> head = r
        is ShowListRow.Episode -> if (keep(r.episode)) {
            head?.let { out.add(it) }
            head = null
            out.add(r)
        }
    }
    return out
}

/** The episode filters on a show page: unplayed only, downloaded only, both, or none. */
enum class ShowFilter(val unplayed: Boolean, val downloaded: Boolean) {
    NONE(false, false),
    UNPLAYED(true, false),
    DOWNLOADED(false, true),
    UNPLAYED_DOWNLOADED(true, true),
    ;

    /** This filter with the unplayed switch set to [on]. */
    fun withUnplayed(on: Boolean): ShowFilter = of(on, downloaded)

    /** This filter with the downloaded switch set to [on]. */
    fun withDownloaded(on: Boolean): ShowFilter = of(unplayed, on)

    private companion object {
        fun of(unplayed: Boolean, downloaded: Boolean) = entries.first { it.unplayed == unplayed && it.downloaded == downloaded }
    }
}

/**
 * Whether an episode passes [filter]: unplayed keeps episodes not played to the end (no state
 * counts as unplayed), downloaded keeps downloaded ones.
 */
fun passesFilter(filter: ShowFilter, state: EpisodeState?, downloaded: Boolean): Boolean =
    (!filter.unplayed || state != EpisodeState.Played) && (!filter.downloaded || downloaded)
