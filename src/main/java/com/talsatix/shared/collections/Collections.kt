/*
 * Collections: curated lists of stations, shows, episodes, books and artists. The hub lists their
 * cards (filtered by type on the client); a collection page lists its items and where each opens.
 * Each page has a request builder, a cache key and a parser for the app's detail reads.
 */
package com.talsatix.shared.collections

import com.talsatix.shared.catalog.isCatalogSlug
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
import kotlinx.serialization.json.JsonObject

/** A collection as a card: its [type] (`radio`, `podcast`, `audiobook`, `music`), size, owner and whether it is featured. */
data class CollectionCard(
    val id: String,
    val slug: String,
    val name: String,
    val type: String,
    val itemCount: Int,
    val owner: String?,
    val ownerAvatar: String?,
    val featured: Boolean,
    val cover: String?,
    val description: String?,
)

/** The collections hub: every card. */
data class CollectionsHub(val cards: List<CollectionCard>)

/** One item of a collection; [target] is where it opens (null: nowhere). */
data class CollectionItem(
    val id: String,
    val type: String,
    val name: String,
    val subtitle: String?,
    val note: String?,
    val image: String?,
    val target: Screen?,
)

/** A collection page: its card and its items in the curator's order. */
data class CollectionPage(val card: CollectionCard, val items: List<CollectionItem>)

/** The hub's type filter chips. */
enum class CollectionFilter { ALL, RADIO, PODCASTS, AUDIOBOOKS, MUSIC }

/**
 * The hub as shown under one filter: the [selected] chip, the chips offered ([types]: ALL and the
 * types some card has), the matching [featured] cards and the [rest], and how many match ([shown]).
 */
data class CollectionHubView(
    val selected: CollectionFilter,
    val types: List<CollectionFilter>,
    val featured: List<CollectionCard>,
    val rest: List<CollectionCard>,
    val shown: Int,
)

/** The filter a card's type falls under; unknown types count as radio. */
fun filterOf(type: String): CollectionFilter = when (type) {
    "podcast" -> CollectionFilter.PODCASTS
    "audiobook" -> CollectionFilter.AUDIOBOOKS
    "music" -> CollectionFilter.MUSIC
    else -> CollectionFilter.RADIO
}

/** [cards] under [filter]: matching cards split into featured and the rest, with the chips to offer. */
fun collectionHubView(cards: List<CollectionCard>, filter: CollectionFilter): CollectionHubView {
    val present = cards.mapTo(HashSet()) { filterOf(it.type) }
    val types = CollectionFilter.entries.filter { it == CollectionFilter.ALL || it in present || it == filter }
    val matching = if (filter == CollectionFilter.ALL) cards else cards.filter { filterOf(it.type) == filter }
    val (featured, rest) = matching.partition { it.featured }
    return CollectionHubView(filter, types, featured, rest, matching.size)
}

/** The cache key of collection [slug]. */
fun collectionKey(slug: String): String = "collection:$slug"

/** The collections hub: GET `/api/collections`, conditional on [etag]. */
fun collectionsHubRequest(etag: String?): SyncRequest = SyncRequest(null, "GET", "/api/collections", null, etag, false)

/** Collection [slug]: GET `/api/collections/<slug>`, conditional on [etag]; null when [slug] is not a slug. */
fun collectionRequest(slug: String, etag: String?): SyncRequest? =
    slug.takeIf(::isCatalogSlug)?.let { SyncRequest(null, "GET", "/api/collections/$it", null, etag, false) }

private fun cardOf(c: JsonObject, origin: String): CollectionCard? {
    val id = c.str("id") ?: return null
    val slug = c.str("slug") ?: return null
    return CollectionCard(
        id, slug, c.str("name") ?: slug, c.str("type") ?: "radio", c.int("itemCount") ?: 0, c.str("owner"),
        absoluteUrl(origin, c.str("ownerAvatar")), c.flag("featured"), absoluteUrl(origin, c.str("cover")), c.str("description"),
    )
}

/**
 * Reads the hub: `{"cards": [{"id", "slug", "name", "type", "itemCount", "owner", "ownerAvatar",
 * "featured", "cover", "description"}]}`. Null when it does not parse.
 */
fun parseCollectionsHub(body: String, origin: String): CollectionsHub? {
    val o = jsonObjectOf(body) ?: return null
    if (!o.hasArray("cards")) return null
    return CollectionsHub(o.objects("cards").mapNotNull { cardOf(it, origin) })
}

/**
 * Reads a collection page: `{"card": {card as in the hub}, "items": [{"id", "type": "station"|
 * "podcast"|"episode"|"book"|"artist", "name", "subtitle", "note", "image", "slug", "podcastSlug"}]}`.
 * Null when it does not parse or has no card.
 */
fun parseCollectionPage(body: String, origin: String): CollectionPage? {
    val o = jsonObjectOf(body) ?: return null
    val card = o.obj("card")?.let { cardOf(it, origin) } ?: return null
    if (!o.hasArray("items")) return null
    val items = o.objects("items").mapNotNull { i ->
        val id = i.str("id") ?: return@mapNotNull null
        val name = i.str("name") ?: return@mapNotNull null
        val type = i.str("type") ?: return@mapNotNull null
        val image = absoluteUrl(origin, i.str("image"))
        CollectionItem(id, type, name, i.str("subtitle"), i.str("note"), image, itemTarget(type, i.str("slug"), i.str("podcastSlug"), name, image))
    }
    return CollectionPage(card, items)
}

private fun itemTarget(type: String, slug: String?, podcastSlug: String?, name: String, image: String?): Screen? {
    if (slug.isNullOrBlank()) return null
    return when (type) {
        "station" -> Screen.PlayStation(slug, stationHint(name, image))
        "podcast" -> Screen.Show(slug)
        "episode" -> podcastSlug?.let { Screen.Episode(it, slug) }
        "book" -> Screen.Book(slug)
        "artist" -> Screen.Artist(slug)
        else -> null
    }
}
