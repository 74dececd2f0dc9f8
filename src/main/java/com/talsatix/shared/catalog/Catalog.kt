/*
 * The catalogue's base records (stations, podcasts, episodes, books) with their JSON readers, the
 * home media filter, what a play control does, the fetch legs and how an answer is classified.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sync.SyncAnswer
import kotlinx.serialization.json.JsonObject

/** A radio station of the catalogue; [logo] and [stream] are absolute URLs, [country] an ISO code. */
data class CatalogStation(
    val id: String,
    val slug: String,
    val name: String,
    val logo: String? = null,
    val genre: String? = null,
    val city: String? = null,
    val country: String? = null,
    val stream: String? = null,
    val codec: String? = null,
)

/** A podcast (show) of the catalogue, with its newest episode where the answer names it. */
data class CatalogPodcast(
    val id: String,
    val slug: String,
    val title: String,
    val image: String? = null,
    val author: String? = null,
    val latestEpisode: CatalogEpisode? = null,
)

/**
 * One episode of a podcast: [publishedAt] is ISO-8601, [durationSeconds] its length, [audioUrl] the
 * absolute media URL, [season] and [number] its place in the show when the show numbers them,
 * [episodeType] the feed's type (`full`, `trailer`, `bonus`).
 */
data class CatalogEpisode(
    val id: String,
    val slug: String,
    val title: String,
    val image: String? = null,
    val publishedAt: String? = null,
    val durationSeconds: Long? = null,
    val audioUrl: String? = null,
    val description: String? = null,
    val season: Int? = null,
    val number: Int? = null,
    val episodeType: String? = null,
)

/** An audiobook as lists show it; [cover] is a book-cover reference ([readBookCover]). */
data class CatalogBook(
    val id: String,
    val slug: String,
    val title: String,
    val cover: String? = null,
    val author: String? = null,
)

/** The media a Home view shows; [wire] is its stored form. Declaration order is pill order. */
enum class MediaFilter(val wire: String) {
    ALL("all"),
    RADIO("radio"),
    PODCASTS("podcasts"),
    BOOKS("books"),
    ;

    companion object {
        /** The filter stored as [wire]; ALL for null or an unknown word. */
        fun fromWire(wire: String?): MediaFilter = entries.firstOrNull { it.wire == wire } ?: ALL
    }
}

/** What a play control does: play [items] from [start] now, or fetch book [slug] first. */
sealed interface PlayAction {
    data class Now(val items: List<PlayableItem>, val start: Int) : PlayAction

    data class Book(val slug: String) : PlayAction
}

/** The catalogue reads that keep a cached screen ([screenKey]). */
enum class CatalogLeg { HOME_PAGE, CLIPS, SURF }

/**
 * How one exchange ended: OK (2xx), NOT_MODIFIED (304), REFUSED (a 4xx the server means: the
 * request is wrong or the thing is missing) or DOWN (no answer, a 5xx, or anything else).
 */
enum class FetchOutcome { OK, NOT_MODIFIED, DOWN, REFUSED }

/** The [FetchOutcome] of [answer]; 408 and 429 are passing troubles and count as DOWN. */
fun classifyFetch(answer: SyncAnswer): FetchOutcome = when (answer) {
    is SyncAnswer.Unreachable -> FetchOutcome.DOWN
    is SyncAnswer.Http -> when (answer.status) {
        in 200..299 -> FetchOutcome.OK
        304 -> FetchOutcome.NOT_MODIFIED
        408, 429 -> FetchOutcome.DOWN
        in 400..499 -> FetchOutcome.REFUSED
        else -> FetchOutcome.DOWN
    }
}

/**
 * A station object: `{"id", "slug", "name", "logo"?, "genre"?, "city"?, "country"?, "stream"?,
 * "codec"?}`; relative URLs are made absolute against [origin]. Null without id, slug or name.
 */
fun parseCatalogStation(o: JsonObject, origin: String): CatalogStation? = CatalogStation(
    id = o.str("id") ?: return null,
    slug = o.str("slug") ?: return null,
    name = o.str("name") ?: return null,
    logo = absolute(origin, o.str("logo")),
    genre = o.str("genre"),
    city = o.str("city"),
    country = o.str("country"),
    stream = absolute(origin, o.str("stream")),
    codec = o.str("codec"),
)

/**
 * A podcast object: `{"id", "slug", "title", "image"?, "author"?, "latestEpisode"?: <episode>}`.
 * Null without id, slug or title.
 */
fun parseCatalogPodcast(o: JsonObject, origin: String): CatalogPodcast? = CatalogPodcast(
    id = o.str("id") ?: return null,
    slug = o.str("slug") ?: return null,
    title = o.str("title") ?: return null,
    image = absolute(origin, o.str("image")),
    author = o.str("author"),
    latestEpisode = o.obj("latestEpisode")?.let { parseCatalogEpisode(it, origin) },
)

/**
 * An episode object: `{"id", "slug", "title", "image"?, "publishedAt"?, "durationS"?, "media"?,
 * "notes"?, "season"?, "number"?, "type"?}`. Null without id, slug or title.
 */
fun parseCatalogEpisode(o: JsonObject, origin: String): CatalogEpisode? = CatalogEpisode(
    id = o.str("id") ?: return null,
    slug = o.str("slug") ?: return null,
    title = o.str("title") ?: return null,
    image = absolute(origin, o.str("image")),
    publishedAt = o.str("publishedAt"),
    durationSeconds = o.long("durationS"),
    audioUrl = absolute(origin, o.str("media")),
    description = o.str("notes"),
    season = o.long("season")?.toInt(),
    number = o.long("number")?.toInt(),
    episodeType = o.str("type"),
)

/**
 * A book object: `{"id", "slug", "title", "cover"?, "author"?}`; [CatalogBook.cover] is the
 * book-cover reference ([bookCoverRef]). Null without id, slug or title.
 */
fun parseCatalogBook(o: JsonObject, origin: String): CatalogBook? {
    val id = o.str("id") ?: return null
    val title = o.str("title") ?: return null
    val author = o.str("author")
    return CatalogBook(
        id = id,
        slug = o.str("slug") ?: return null,
        title = title,
        cover = bookCoverRef(id, title, author, absolute(origin, o.str("cover"))),
        author = author,
    )
}
