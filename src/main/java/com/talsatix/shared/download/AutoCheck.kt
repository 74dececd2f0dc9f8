/*
 * Auto-download: reading the followed shows' pages, picking the newest episodes of each show to
 * keep on disk, and fitting them under the size cap and the free space (evicting what was
 * already heard), with the settings' choices and the check cadence.
 */
package com.talsatix.shared.download

import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport

/** Episodes-per-show choices. */
val AUTO_COUNTS: List<Int> = listOf(1, 2, 3, 5, 10)

/** Size cap choices, in bytes. */
val AUTO_CAPS: List<Long> = listOf(500_000_000L, 1_000_000_000L, 2_000_000_000L, 5_000_000_000L, 10_000_000_000L)

/** How a check ended. */
enum class AutoResult { OK, OUTAGE, DOWN, NOT_DUE, OFF, METERED }

/** What held picks back: nothing, the size cap, or the disk's free space. */
enum class AutoHeld { NONE, CAP, SPACE }

/** Why auto downloads are removed: over a lowered cap (LIMIT), to make room for new ones (ROOM), or heard (HEARD). */
enum class EvictReason { LIMIT, ROOM, HEARD }

/** One show page read by slug: the page, the show missing (404/410), or no usable answer. */
sealed class ShowFetch {
    data class Got(val page: ShowPage) : ShowFetch()

    data object Missing : ShowFetch()

    data object Down : ShowFetch()
}

/** A read page of the followed show [podcastId]. */
data class ShowPageRead(val podcastId: String, val page: ShowPage)

/** The pages read in one pass and how many shows failed; OUTAGE when every show failed. */
data class PageReadOutcome(val result: AutoResult, val pages: List<ShowPageRead>, val failed: Int)

/** A show's playable episodes from its page, newest first as the page lists them. */
data class ShowEpisodes(val podcastId: String, val episodes: List<PlayableItem>)

/** The shows read by an auto check and how many failed; OUTAGE when every show failed. */
data class AutoCheckOutcome(val result: AutoResult, val shows: List<ShowEpisodes>, val failed: Int)

/**
 * Reads a show page through [transport]: [showPageRequest] page 1, 200 parsed with
 * [parseShowPage] against [origin]; 404/410 is Missing; anything else (or a body that does not
 * parse) is Down.
 */
fun showFetchOf(transport: SyncTransport, origin: String): (String) -> ShowFetch = fetch@{ slug ->
    val request = showPageRequest(slug, 1, null) ?: return@fetch ShowFetch.Missing
    val answer = try {
        transport.exchange(request)
    } catch (e: Exception) {
        return@fetch ShowFetch.Down
    }
    val http = answer as? SyncAnswer.Http ?: return@fetch ShowFetch.Down
    when (http.status) {
        200 -> parseShowPage(http.body, origin)?.let { ShowFetch.Got(it) } ?: ShowFetch.Down
        404, 410 -> ShowFetch.Missing
        else -> ShowFetch.Down
    }
}

/**
 * Reads the page of each (id, slug) target in turn. A target whose fetch gives nothing or is not
 * a page counts as failed; the result is OUTAGE when there were targets and all failed.
 */
fun readShowPages(targets: List<Pair<String, String>>, fetch: (String) -> ShowFetch?): PageReadOutcome {
    val pages = ArrayList<ShowPageRead>()
    var failed = 0
    for ((id, slug) in targets) {
        val got = fetch(slug) as? ShowFetch.Got
        if (got == null) failed++ else pages += ShowPageRead(id, got.page)
    }
    val outage = targets.isNotEmpty() && pages.isEmpty()
    return PageReadOutcome(if (outage) AutoResult.OUTAGE else AutoResult.OK, pages, failed)
}

/**
 * One auto check's reads: each target's page as playable episodes (of the show under its
 * followed id, as out at [now]).
 */
fun runAutoCheck(targets: List<Pair<String, String>>, fetch: (String) -> ShowFetch?, now: Long): AutoCheckOutcome {
    val read = readShowPages(targets, fetch)
    val shows = read.pages.map { r ->
        val podcast = r.page.show.podcast.copy(id = r.podcastId)
        ShowEpisodes(r.podcastId, r.page.episodes.mapNotNull { episodePlayable(podcast, it, now) })
    }
    return AutoCheckOutcome(read.result, shows, read.failed)
}

/** Checks run at most this often. */
private const val CHECK_EVERY_MS = 6L * 60 * 60 * 1000

/** After an outage, wait this long. */
private const val OUTAGE_WAIT_MS = 30L * 60 * 1000

/**
 * Whether a timed check is due: never checked, or 6 h since the last good one; and not within
 * 30 minutes of an outage.
 */
fun checkDue(okAtMs: Long?, outageAtMs: Long?, nowMs: Long): Boolean {
    if (outageAtMs != null && nowMs - outageAtMs in 0 until OUTAGE_WAIT_MS) return false
    return okAtMs == null || nowMs - okAtMs !in 0 until CHECK_EVERY_MS
}

/**
 * The episodes to download: of each show, among its newest [count] episodes, those not owned,
 * not already picked for that show before ([seen]) and not heard to the end ([heard]).
 */
fun candidates(
    shows: List<ShowEpisodes>,
    count: Int,
    owned: Set<String>,
    seen: Map<String, Set<String>>,
    heard: Set<String>,
): List<PlayableItem> = shows.flatMap { show ->
    val done = seen[show.podcastId].orEmpty()
    show.episodes.take(count).filter { it.id !in owned && it.id !in done && it.id !in heard }
}

/**
 * An auto download as the planner sees it: its size ([bytes], the known total, else what is on
 * disk), whether it is finished, heard to the end, or playing, and when it was added.
 */
data class AutoItem(
    val itemId: String,
    val bytes: Long,
    val done: Boolean,
    val heard: Boolean,
    val playing: Boolean,
    val addedAtMs: Long,
)

/** The device's auto downloads; [heard] from [account]'s finished episodes, [playing] the now-playing id. */
fun autoSnapshot(store: LocalStore, account: AccountId, playing: String?): List<AutoItem> {
    val rows = store.autoItems().distinctBy { it.item.id }
    val heard = store.completedEpisodes(account, rows.map { it.item.id })
    return rows.map {
        AutoItem(
            itemId = it.item.id,
            bytes = it.bytesTotal ?: it.bytesDone,
            done = it.state == DownloadState.DONE,
            heard = it.item.id in heard,
            playing = it.item.id == playing,
            addedAtMs = it.addedAtMs,
        )
    }
}

/** The bytes the auto downloads take. */
fun autoUsage(snapshot: List<AutoItem>): Long = snapshot.sumOf { it.bytes }

/** Eviction order: heard ones first, then the oldest; never the one playing. */
private fun evictable(snapshot: List<AutoItem>): List<AutoItem> =
    snapshot.filter { !it.playing }.sortedWith(compareByDescending<AutoItem> { it.heard }.thenBy { it.addedAtMs })

/** The auto downloads to remove so the rest fit under [cap]: heard ones first, then the oldest. */
fun limitPlan(snapshot: List<AutoItem>, cap: Long): List<String> {
    var used = autoUsage(snapshot)
    val out = ArrayList<String>()
    for (a in evictable(snapshot)) {
        if (used <= cap) break
        out += a.itemId
        used -= a.bytes
    }
    return out
}

/** What a plan does: download [enqueue], remove [evict] first, and what held the rest back. */
data class AutoPlan(val enqueue: List<PlayableItem>, val evict: List<String>, val held: AutoHeld)

/** The size assumed for an episode of unknown length. */
private const val UNKNOWN_BYTES = 50_000_000L

/** Bytes per second assumed for an episode (128 kbit/s). */
private const val BYTES_PER_S = 16_000L

/** The size an episode is expected to take on disk, from its length. */
private fun expectedBytes(item: PlayableItem): Long = item.durationMs?.let { it / 1000 * BYTES_PER_S } ?: UNKNOWN_BYTES

/**
 * Fits [cands] in order under [cap] and [freeBytes]: each new episode may push out heard
 * downloads (never the playing one) to stay under the cap; the first that still does not fit
 * stops the plan, held by CAP, or by SPACE when the disk has no room for it.
 */
fun planAuto(cands: List<PlayableItem>, snapshot: List<AutoItem>, cap: Long, freeBytes: Long): AutoPlan {
    var used = autoUsage(snapshot)
    var free = freeBytes
    val removable = evictable(snapshot).filter { it.heard }.toMutableList()
    val enqueue = ArrayList<PlayableItem>()
    val evict = ArrayList<String>()
    for (item in cands) {
        val need = expectedBytes(item)
        val freed = ArrayList<AutoItem>()
        var room = cap - used
        while (room < need && removable.isNotEmpty()) {
            val out = removable.removeAt(0)
            freed += out
            room += out.bytes
        }
        if (room < need) {
            removable.addAll(0, freed)
            return AutoPlan(enqueue, evict, AutoHeld.CAP)
        }
        val freedBytes = freed.sumOf { it.bytes }
        if (need > free + freedBytes) {
            removable.addAll(0, freed)
            return AutoPlan(enqueue, evict, AutoHeld.SPACE)
        }
        evict += freed.map { it.itemId }
        used = used - freedBytes + need
        free = free + freedBytes - need
        enqueue += item
    }
    return AutoPlan(enqueue, evict, AutoHeld.NONE)
}
