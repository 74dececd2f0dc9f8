/*
 * The Latest list: the newest episodes of every followed show merged into one newest-first
 * list, its stored cache ("latest.cache.v1") and pins ("latest.pins"), the rows it shows, the
 * unplayed counts and the order of the followed shows' tiles.
 */
package com.talsatix.shared.library

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.parseCatalogEpisode
import com.talsatix.shared.catalog.parseCatalogPodcast
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.time.Instant

/** One episode of the Latest list, with its show; [publishedMs] is 0 when the date is unknown. */
data class LatestEpisode(
    val podcast: CatalogPodcast,
    val episode: CatalogEpisode,
    val publishedMs: Long,
) {
    val showId: String get() = podcast.id
    val showSlug: String get() = podcast.slug
    val showTitle: String get() = podcast.title
    val showImage: String? get() = podcast.image
}

/** The episodes just read from one show's page. */
data class LatestSlice(val show: CatalogPodcast, val episodes: List<CatalogEpisode>)

/** The stored Latest list: read [at], covering the followed [shows]. */
data class LatestCache(val at: Long, val shows: Set<String>, val episodes: List<LatestEpisode>)

/** A followed show as its tile shows it. */
data class FollowedShow(val id: String, val slug: String?, val title: String, val artwork: String?)

/** Episodes kept per show. */
private const val PER_SHOW = 20

/** Episodes older than this are not listed. */
private const val WINDOW_MS = 30L * 24 * 60 * 60 * 1000

/** The publish time of an ISO-8601 date; 0 when missing or unreadable. */
private fun publishedMsOf(iso: String?): Long =
    iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L

/**
 * The Latest list after a read: each read show's newest [PER_SHOW] episodes replace what it had,
 * shows not read this time keep theirs, shows no longer [followed] drop out; newest first, each
 * episode once. [now] is when the read was made.
 */
fun mergeLatest(slices: List<LatestSlice>, previous: List<LatestEpisode>, followed: Set<String>, now: Long): List<LatestEpisode> {
    val read = slices.map { it.show.id }.toSet()
    val fresh = slices.flatMap { s ->
        s.episodes.map { LatestEpisode(s.show, it, publishedMsOf(it.publishedAt)) }
            .sortedByDescending { it.publishedMs }.take(PER_SHOW)
    }
    val kept = previous.filter { it.showId !in read }
    return (fresh + kept)
        .filter { it.showId in followed }
        .distinctBy { it.episode.id }
        .sortedWith(compareByDescending<LatestEpisode> { it.publishedMs }.thenBy { it.episode.id })
}

/**
 * The rows Latest shows at [now]: episodes of [followed] shows published in the last 30 days
 * (not in the future) and not [played], newest first.
 */
fun latestRows(all: List<LatestEpisode>, followed: Set<String>, now: Long, played: Set<String>): List<LatestEpisode> =
    all.filter { it.showId in followed && it.episode.id !in played && it.publishedMs <= now && now - it.publishedMs <= WINDOW_MS }
        .sortedByDescending { it.publishedMs }

/** How many [latestRows] each show has, by show id. */
fun unplayedByShow(all: List<LatestEpisode>, followed: Set<String>, now: Long, played: Set<String>): Map<String, Int> =
    latestRows(all, followed, now, played).groupingBy { it.showId }.eachCount()

/** The newest episode of each followed show, newest first. */
fun newestPerShow(all: List<LatestEpisode>, followed: Set<String>): List<LatestEpisode> =
    all.filter { it.showId in followed }
        .groupBy { it.showId }
        .map { (_, eps) -> eps.maxBy { it.publishedMs } }
        .sortedByDescending { it.publishedMs }

/**
 * The tile order of the followed shows: pinned ones first in pin order, then by their newest
 * episode (shows without one last), then by title.
 */
fun orderShows(shows: List<FollowedShow>, pins: List<String>, newestPublished: Map<String, Long>): List<FollowedShow> {
    val pinAt = pins.withIndex().associate { (i, id) -> id to i }
    return shows.sortedWith(
        compareBy<FollowedShow> { pinAt[it.id] ?: Int.MAX_VALUE }
            .thenByDescending { newestPublished[it.id] ?: Long.MIN_VALUE }
            .thenBy { it.title.lowercase() },
    )
}

/** The unplayed badge of a tile: none at zero, "99+" above 99. */
fun badgeText(unplayed: Int): String? = when {
    unplayed <= 0 -> null
    unplayed > 99 -> "99+"
    else -> unplayed.toString()
}

/** [pins] with [podcastId] pinned (added last) or unpinned. */
fun withPin(pins: List<String>, podcastId: String, on: Boolean): List<String> =
    if (on) (if (podcastId in pins) pins else pins + podcastId) else pins - podcastId

/** Reads the pins: a JSON array of show ids; empty for null or broken text. */
fun parsePins(text: String?): List<String> {
    if (text.isNullOrBlank()) return emptyList()
    val arr = runCatching { Json.parseToJsonElement(text) as? JsonArray }.getOrNull() ?: return emptyList()
    return arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.distinct()
}

/** The stored form of the pins ([parsePins] reads it). */
fun encodePins(pins: List<String>): String = buildJsonArray { pins.forEach { add(JsonPrimitive(it)) } }.toString()

/**
 * Reads the stored cache: `{"at", "shows": [id], "episodes": [{"podcast": {podcast},
 * "episode": {episode}}]}` (catalog objects). Null when unset or broken.
 */
fun decodeLatestCache(text: String?): LatestCache? {
    if (text.isNullOrBlank()) return null
    val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
    val at = (o["at"] as? JsonPrimitive)?.longOrNull ?: return null
    val shows = (o["shows"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
    val episodes = (o["episodes"] as? JsonArray).orEmpty().mapNotNull { e ->
        val row = e as? JsonObject ?: return@mapNotNull null
        val podcast = (row["podcast"] as? JsonObject)?.let { parseCatalogPodcast(it, "") } ?: return@mapNotNull null
        val episode = (row["episode"] as? JsonObject)?.let { parseCatalogEpisode(it, "") } ?: return@mapNotNull null
        LatestEpisode(podcast, episode, publishedMsOf(episode.publishedAt))
    }
    return LatestCache(at, shows, episodes)
}

/** The stored form of [cache] ([decodeLatestCache] reads it). */
fun encodeLatestCache(cache: LatestCache): String = buildJsonObject {
    put("at", cache.at)
    put("shows", buildJsonArray { cache.shows.forEach { add(JsonPrimitive(it)) } })
    put("episodes", buildJsonArray {
        for (e in cache.episodes) add(buildJsonObject {
            put("podcast", podcastJson(e.podcast))
            put("episode", episodeJson(e.episode))
        })
    })
}.toString()

/** A podcast as the catalog's podcast object. */
private fun podcastJson(p: CatalogPodcast): JsonObject = buildJsonObject {
    put("id", p.id)
    put("slug", p.slug)
    put("title", p.title)
    put("image", p.image)
    put("author", p.author)
}

/** An episode as the catalog's episode object. */
private fun episodeJson(e: CatalogEpisode): JsonObject = buildJsonObject {
    put("id", e.id)
    put("slug", e.slug)
    put("title", e.title)
    put("image", e.image)
    put("publishedAt", e.publishedAt)
    put("durationS", e.durationSeconds)
    put("media", e.audioUrl)
    put("notes", e.description)
    put("season", e.season)
    put("number", e.number)
    put("type", e.episodeType)
}
