/*
 * The records a library list keeps for its members (stations, shows, books), built from catalog
 * pages or from what a menu knows, the background fill that reads a missing one, the history
 * rows, the "yours" ranking of played stations, and share links at a position.
 */
package com.talsatix.shared.library

import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.PlayAction
import com.talsatix.shared.catalog.ShelfCard
import com.talsatix.shared.catalog.bookPageRequest
import com.talsatix.shared.catalog.parseBookPage
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.encodePlayable
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.station.parseStationPage
import com.talsatix.shared.station.stationInfoRequest
import com.talsatix.shared.store.PlayTally
import com.talsatix.shared.store.RecentRow
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.SeenRecord
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.exp
import kotlin.math.ln

/**
 * A record as the library keeps it; [json] is `{"id", "slug", "title"|"name", "image"|"logo"|
 * "cover", "subtitle"?}`, the catalog object's own field names.
 */
private fun record(kind: RecordKind, id: String, slug: String?, title: String?, artwork: String?, subtitle: String?): SeenRecord {
    val imageKey = when (kind) {
        RecordKind.STATION -> "logo"
        RecordKind.BOOK -> "cover"
        else -> "image"
    }
    val json = buildJsonObject {
        put("id", id)
        put("slug", slug)
        put(if (kind == RecordKind.STATION) "name" else "title", title)
        put(imageKey, artwork)
        subtitle?.let { put("subtitle", it) }
    }.toString()
    return SeenRecord(kind, id, slug, title, artwork, json)
}

/** The library record of a followed show. */
fun showRecord(podcast: CatalogPodcast): SeenRecord =
    record(RecordKind.SHOW, podcast.id, podcast.slug, podcast.title, podcast.image, podcast.author)

/** The library record of a favourite book. */
fun bookRecord(book: BookPage): SeenRecord =
    record(RecordKind.BOOK, book.id, book.slug, book.title, book.cover, book.author)

/** The library record of a favourite station. */
fun stationRecord(station: CatalogStation): SeenRecord =
    record(RecordKind.STATION, station.id, station.slug, station.name, station.logo, station.city)

/** The record of a station known only by id, slug, name and logo; a blank slug is none. */
fun stationRecordOf(id: String, slug: String, name: String, logo: String?): SeenRecord =
    record(RecordKind.STATION, id, slug.ifBlank { null }, name, logo, null)

/** The record of any entity a menu shows; a blank slug is none. */
fun entityRecordOf(kind: RecordKind, id: String, slug: String, title: String, subtitle: String?, artwork: String?): SeenRecord =
    record(kind, id, slug.ifBlank { null }, title, artwork, subtitle)

/** The station id of a live radio item: its record's id, else the id after the media prefix; null otherwise. */
fun liveStationId(item: PlayableItem): String? {
    if (item.kind != PlayableKind.RADIO) return null
    return item.ref?.id ?: item.id.substringAfter(':', "").takeIf { it.isNotEmpty() }
}

/** The favourite-station record of a live radio item; null for anything else. */
fun liveStationRecord(item: PlayableItem): SeenRecord? {
    val id = liveStationId(item) ?: return null
    return record(RecordKind.STATION, id, item.stationSlug, item.title, item.artwork, item.subtitle)
}

/**
 * The request that reads a member's record: the station info page, the show's first page or the
 * book page, by slug. Null without a slug and for other kinds.
 */
fun fillRequest(kind: RecordKind, slug: String?): SyncRequest? {
    if (slug.isNullOrBlank()) return null
    return when (kind) {
        RecordKind.STATION -> stationInfoRequest("s/$slug", null)
        RecordKind.SHOW -> showPageRequest(slug, 1, null)
        RecordKind.BOOK -> bookPageRequest(slug)
        else -> null
    }
}

/**
 * The record in a [fillRequest] answer, kept under the member's [id]; null when the body does
 * not parse as that kind's page.
 */
fun fillRecord(kind: RecordKind, id: String, body: String, origin: String): SeenRecord? = when (kind) {
    RecordKind.STATION -> parseStationPage(body, origin)?.station?.let { stationRecord(it.copy(id = id)) }
    RecordKind.SHOW -> parseShowPage(body, origin)?.show?.podcast?.let { showRecord(it.copy(id = id)) }
    RecordKind.BOOK -> parseBookPage(body, origin)?.let { bookRecord(it.copy(id = id)) }
    else -> null
}

/** Whether a refused fill answer says the record is gone for good: 404 or 410. */
fun fillSaysGone(outcome: FetchOutcome, status: Int?): Boolean =
    outcome == FetchOutcome.REFUSED && (status == 404 || status == 410)

/** The key a gone member is remembered under: `<KIND>:<id>`. */
fun goneKey(kind: RecordKind, id: String): String = "${kind.name}:$id"

/** [rows] without the members remembered as gone. */
fun visibleRows(rows: List<LibraryRow>, gone: Set<String>): List<LibraryRow> =
    if (gone.isEmpty()) rows else rows.filter { goneKey(it.kind, it.id) !in gone }

/** A row of the listening history, with the stored [record] of what was played when there is one. */
data class HistoryRow(val kind: RecordKind, val id: String, val playedAtMs: Long, val record: SeenRecord? = null)

/** The history row of a recent play: stations, episodes and books; null for other kinds. */
fun historyRowOf(recent: RecentRow, record: SeenRecord? = null): HistoryRow? = when (recent.kind) {
    RecordKind.STATION, RecordKind.EPISODE, RecordKind.BOOK -> HistoryRow(recent.kind, recent.id, recent.playedAtMs, record)
    else -> null
}

/**
 * The record a played episode keeps for its history row: its title and artwork, and the item
 * itself as [SeenRecord.json] ([encodePlayable]), so the row can play it again. Null for anything
 * but an episode.
 */
fun playedEpisodeRecord(item: PlayableItem): SeenRecord? {
    val ref = item.ref?.takeIf { item.kind == PlayableKind.PODCAST_EPISODE } ?: return null
    return SeenRecord(RecordKind.EPISODE, ref.id, ref.episodeSlug, item.title, item.artwork, encodePlayable(item).toString())
}

/** A station of the "yours" ranking: its plays, whether it is a favourite, and its play target when known. */
data class YoursRow(
    val id: String,
    val slug: String?,
    val title: String,
    val artwork: String?,
    val plays: Long,
    val favourite: Boolean,
    val play: PlayableItem?,
)

/** Plays lose half their weight every this many days. */
private const val HALF_LIFE_DAYS = 14.0

private const val DAY_MS = 86_400_000.0

/**
 * The stations the listener plays most: every played station, plus the favourites, ranked by
 * plays weighted by how recent the last play was (halving every 14 days); a recent play counts
 * as one more. Favourites never played come last, in list order.
 */
fun rankYours(tallies: Collection<PlayTally>, stations: List<LibraryRow>, recents: List<RecentRow>, nowMs: Long): List<YoursRow> {
    val favourites = stations.filter { it.kind == RecordKind.STATION }.associateBy { it.id }
    val recentAt = recents.filter { it.kind == RecordKind.STATION }.groupBy { it.id }.mapValues { (_, r) -> r.maxOf { it.playedAtMs } }
    val played = tallies.filter { it.kind == RecordKind.STATION && it.plays > 0 }
    fun weight(t: PlayTally): Double {
        val last = maxOf(t.lastPlayedAtMs, recentAt[t.id] ?: 0L)
        val ageDays = ((nowMs - last).coerceAtLeast(0)) / DAY_MS
        return t.plays * exp(-ln(2.0) * ageDays / HALF_LIFE_DAYS)
    }
    val ranked = played.sortedWith(compareByDescending<PlayTally> { weight(it) }.thenByDescending { it.plays }.thenBy { it.id })
    val rows = ranked.map { t ->
        val f = favourites[t.id]
        YoursRow(t.id, f?.slug, f?.title ?: f?.slug ?: t.id, f?.artwork, t.plays, f != null, null)
    }
    val seen = rows.map { it.id }.toSet()
    return rows + favourites.values.filter { it.id !in seen }
        .map { YoursRow(it.id, it.slug, it.title ?: it.slug ?: it.id, it.artwork, 0, true, null) }
}

/** The Home card of a "yours" row: opens its station by slug, plays its target when it has one. */
fun yoursCard(row: YoursRow): ShelfCard = ShelfCard(
    id = "radio:${row.id}",
    title = row.title,
    subtitle = null,
    artwork = row.artwork,
    logo = true,
    live = true,
    play = row.play?.let { PlayAction.Now(listOf(it), 0) },
    stationSlug = row.slug,
)

/** [url] of an episode with the start time [atMs] (whole seconds, as `t=`). */
fun shareUrlAt(url: String, atMs: Long): String {
    val sep = if ('?' in url) '&' else '?'
    return "$url${sep}t=${(atMs.coerceAtLeast(0)) / 1000}"
}
