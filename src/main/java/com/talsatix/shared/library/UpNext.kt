/*
 * What the library adds to the queue by itself: new episodes of shows set to go to the top of
 * the queue (with the per-show snapshot of episodes already seen), and the automatic Up Next
 * tail ranked from the Latest list, positions and recent plays, minus "not now" dismissals.
 */
package com.talsatix.shared.library

import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.show.episodeState
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecentRow
import com.talsatix.shared.store.RecordKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** The setting that holds the episode ids a TOP show's page had when last diffed. */
fun queueNewSeenKey(podcastId: String): String = "queue.new.seen.$podcastId"

/** A snapshot holds at most this many ids. */
private const val SEEN_MAX = 200

/** Reads a snapshot (a JSON array of ids); null when there is none yet (unset, blank or broken). */
fun decodeSeen(text: String?): List<String>? {
    if (text.isNullOrBlank()) return null
    val arr = runCatching { Json.parseToJsonElement(text) as? JsonArray }.getOrNull() ?: return null
    return arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

/** The stored form of a snapshot ([decodeSeen] reads it). */
fun encodeSeen(ids: List<String>): String = buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } }.toString()

/** The next snapshot: the page's ids first, then the older ones not on it, at most 200. */
fun mergeSeen(persisted: List<String>, pageIds: List<String>): List<String> =
    (pageIds + persisted.filter { it !in pageIds }).distinct().take(SEEN_MAX)

/**
 * The episodes of a TOP show's page that go to the queue: none on the first diff ([persisted]
 * null, the baseline); otherwise those not in the snapshot, not finished, not already queued and
 * not the player's own source, in page order.
 */
fun newForQueue(
    id: String,
    episodes: List<PlayableItem>,
    persisted: Set<String>?,
    playerSourceEpisodeIds: Set<String>,
    completedIds: Set<String>,
    queuedIds: Set<String>,
): List<PlayableItem> {
    if (persisted == null) return emptyList()
    return episodes.filter {
        it.id !in persisted && it.id !in completedIds && it.id !in queuedIds && it.id !in playerSourceEpisodeIds &&
            (it.ref?.parentId ?: id) == id
    }
}

/**
 * [items] put into [current]: NEXT right after [anchor] (at the start when it is -1), END at the
 * end; items already in the queue are left out. Returns the queue and how many were added.
 */
fun enqueueMany(current: List<PlayableItem>, anchor: Int, items: List<PlayableItem>, where: QueueWhere): Pair<List<PlayableItem>, Int> {
    val have = current.map { it.id }.toHashSet()
    val add = items.filter { have.add(it.id) }
    if (add.isEmpty()) return current to 0
    val next = when (where) {
        QueueWhere.END -> current + add
        QueueWhere.NEXT -> {
            val at = (anchor + 1).coerceIn(0, current.size)
            current.subList(0, at) + add + current.subList(at, current.size)
        }
    }
    return next to add.size
}

/** Why an item is in the automatic tail: a new episode, one to resume, or a book to continue. */
enum class AutoReason { NEW, RESUME, BOOK }

/** One item of the automatic tail. */
data class AutoItem(val item: PlayableItem, val reason: AutoReason)

/** A "not now" on [id] at [atMs]. */
data class Dismissal(val id: String, val atMs: Long)

/** Reads the dismissals: `[{"id", "at"}]`; empty for null or broken text. */
fun decodeDismissed(text: String?): List<Dismissal> {
    if (text.isNullOrBlank()) return emptyList()
    val arr = runCatching { Json.parseToJsonElement(text) as? JsonArray }.getOrNull() ?: return emptyList()
    return arr.mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        val id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        Dismissal(id, (o["at"] as? JsonPrimitive)?.longOrNull ?: 0L)
    }
}

/** The stored form of the dismissals ([decodeDismissed] reads it). */
fun encodeDismissed(list: List<Dismissal>): String = buildJsonArray {
    list.forEach { add(buildJsonObject { put("id", it.id); put("at", it.atMs) }) }
}.toString()

/**
 * What the ranking reads. Ids in [completed], [downloaded], [queued], [current] and [dismissed]
 * are media ids; [position] reads a stored position by record kind and id.
 */
class AutoInput(
    val nowMs: Long,
    val followed: Set<String>,
    val prefs: (String) -> NewEpisodes,
    val episodes: List<LatestEpisode>,
    val pins: List<String>,
    val recents: List<RecentRow>,
    val position: (RecordKind, String) -> PositionInput?,
    val completed: Set<String>,
    val downloaded: Set<String>,
    val queued: Set<String>,
    val current: String?,
    val dismissed: List<Dismissal>,
    val online: Boolean,
)

/** The tail holds at most this many items. */
private const val TAIL_MAX = 10

/** New episodes per show in the tail. */
private const val NEW_PER_SHOW = 2

/** A "not now" keeps an item out this long. */
private const val DISMISS_MS = 7L * 24 * 60 * 60 * 1000

/** New episodes older than this are not offered. */
private const val NEW_WINDOW_MS = 14L * 24 * 60 * 60 * 1000

/**
 * The automatic Up Next tail: first the Latest episodes the listener is part way through (most
 * recently played first), then new unplayed episodes of followed shows whose new-episode setting
 * is not OFF (pinned shows first, then newest; two per show at most). Left out: finished,
 * queued, playing and recently dismissed items, and while offline anything not downloaded. At
 * most ten items.
 */
fun autoUpNext(input: AutoInput): List<AutoItem> {
    val dismissed = input.dismissed.filter { input.nowMs - it.atMs < DISMISS_MS }.map { it.id }.toSet()
    fun allowed(item: PlayableItem) = item.id !in input.completed && item.id !in input.queued &&
        item.id != input.current && item.id !in dismissed && (input.online || item.id in input.downloaded)
    val playedAt = input.recents.filter { it.kind == RecordKind.EPISODE }.associate { it.id to it.playedAtMs }
    val out = ArrayList<AutoItem>()
    val used = HashSet<String>()
    val candidates = input.episodes.filter { it.showId in input.followed }
    val resume = candidates.mapNotNull { e ->
        val p = input.position(RecordKind.EPISODE, e.episode.id) ?: return@mapNotNull null
        val state = episodeState(p.positionMs, p.durationMs ?: e.episode.durationSeconds?.times(1000), p.completed)
        if (state !is EpisodeState.InProgress) return@mapNotNull null
        e to (playedAt[e.episode.id] ?: 0L)
    }.sortedByDescending { it.second }
    for ((e, _) in resume) {
        val item = episodePlayable(e.podcast, e.episode, input.nowMs) ?: continue
        if (allowed(item) && used.add(item.id)) out += AutoItem(item, AutoReason.RESUME)
    }
    val pinAt = input.pins.withIndex().associate { (i, id) -> id to i }
    val fresh = candidates
        .filter { input.prefs(it.showId) != NewEpisodes.OFF && input.nowMs - it.publishedMs <= NEW_WINDOW_MS }
        .filter { input.position(RecordKind.EPISODE, it.episode.id) == null }
        .sortedWith(compareBy<LatestEpisode> { pinAt[it.showId] ?: Int.MAX_VALUE }.thenByDescending { it.publishedMs })
    val perShow = HashMap<String, Int>()
    for (e in fresh) {
        if ((perShow[e.showId] ?: 0) >= NEW_PER_SHOW) continue
        val item = episodePlayable(e.podcast, e.episode, input.nowMs) ?: continue
        if (allowed(item) && used.add(item.id)) {
            out += AutoItem(item, AutoReason.NEW)
            perShow[e.showId] = (perShow[e.showId] ?: 0) + 1
        }
    }
    return out.take(TAIL_MAX)
}
