/*
 * Finds newly published episodes of followed shows whose setting is TOP, offers them to the queue
 * to play next, and keeps a per-show snapshot of the episode ids already seen. onShowPages moves
 * the work onto the io executor, where run keeps only subscribed TOP shows and diffs each page
 * against its stored snapshot. All fresh items go into one plan. step hands that plan to the
 * QueuePort and, unless the offer lands in the playlist, writes it into the stored queue through
 * editStored while tallying the added count and whether every write succeeded. The merged
 * snapshots are saved only when every write succeeded, so a failed run leaves the previous
 * snapshots in place. Unfollowing a show, or changing its setting away from TOP, clears its
 * snapshot by writing an empty string.
 */
package com.talsatix.app.library

import com.talsatix.app.playback.QueuePort
import com.talsatix.app.playback.StoredQueue
import com.talsatix.shared.library.decodeSeen
import com.talsatix.shared.library.enqueueMany
import com.talsatix.shared.library.encodeSeen
import com.talsatix.shared.library.mergeSeen
import com.talsatix.shared.library.newForQueue
import com.talsatix.shared.library.queueNewSeenKey
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueTarget
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import java.util.concurrent.Executor

/**
 * The TOP new-episode queue lane: diffs each followed show's page against its `queueNewSeenKey`
 * snapshot, enqueues the new episodes, and advances the snapshots only after every write
 * succeeded.
 *
 * Threading: diff + enqueue run on the io executor.
 */
class NewEpisodeQueue(
    private val store: () -> LocalStore,
    private val io: Executor,
    private val inbox: QueuePort,
    private val prefs: (String) -> NewEpisodes,
    private val cachedIds: (AccountId, String) -> List<String>,
    private val log: (String) -> Unit,
) {

    /** Entry point once the shows' page results are in hand. */
    fun onShowPages(account: AccountId, pages: Map<String, List<PlayableItem>>, done: (Int) -> Unit = {}) {
        // An empty map completes at once on the caller's thread with 0 and never reaches the
        // executor.
        if (pages.isEmpty()) {
            done(0)
            return
        }
        io.execute {
            try {
                run(account, pages, done)
            } catch (e: RuntimeException) {
                // A RuntimeException thrown while run executes on io reports 0 added, and nothing
                // is retried.
                done(0)
            }
        }
    }

    /** Unfollow clears the show's snapshot. */
    fun onFollow(account: AccountId, podcastId: String, on: Boolean) {
        // Only unfollowing clears the snapshot; following again leaves nothing to remove here.
        if (on) return
        io.execute { clear(account, podcastId) }
    }

    /** Switching off TOP clears immediately. */
    fun onSetting(account: AccountId, podcastId: String, old: NewEpisodes, now: NewEpisodes) {
        // An unchanged setting is a no-op; a change to TOP keeps whatever snapshot already exists.
        if (old == now) return
        io.execute {
            try {
                if (now != NewEpisodes.TOP) clear(account, podcastId)
            } catch (e: RuntimeException) {
                // storage failures are ignored; the snapshot simply stays.
            }
        }
    }

    private fun clear(account: AccountId, podcastId: String) {
        val s = store()
        val key = queueNewSeenKey(podcastId)
        // The store is written only when a non-empty value is present, so clearing an already
        // clear show costs no write.
        if (!s.setting(account, key).isNullOrEmpty()) {
            s.putSetting(account, key, "", false)
        }
    }

    private fun run(account: AccountId, pages: Map<String, List<PlayableItem>>, done: (Int) -> Unit) {
        val s = store()
        val subscribed = s.libraryRows(account, LibraryList.SUBSCRIPTION)
            .filter { it.kind == RecordKind.SHOW }
            .map { it.id }
            .toSet()
        // Only followed shows whose setting is TOP take part.
        val eligible = pages.filterKeys { it in subscribed }
            .mapValues { (id, eps) -> prefs(id) to eps }
            .filterValues { it.first == NewEpisodes.TOP }
        if (eligible.isEmpty()) {
            done(0)
            return
        }
        // Ids already in the stored queue are not enqueued again.
        val queuedIds = StoredQueue.read(s, account).map { it.id }.toSet()
        val top = ArrayList<PlayableItem>()
        val nextSeen = LinkedHashMap<String, List<String>>()
        // Counts the shows that had no decodable snapshot yet; the number is only logged.
        var baselines = 0
        for ((id, entry) in eligible) {
            val (_, episodes) = entry
            val pageIds = episodes.map { it.id }
            val persisted = decodeSeen(s.setting(account, queueNewSeenKey(id)))
            if (persisted == null) baselines++
            val fresh = newForQueue(
                id = id,
                episodes = episodes,
                persisted = persisted?.toSet(),
                playerSourceEpisodeIds = emptySet(),
                completedIds = s.completedEpisodes(account, pageIds),
                queuedIds = queuedIds,
            )
            top.addAll(fresh)
            // The merged ids are only staged here and are not persisted until the writes succeed.
            nextSeen[id] = mergeSeen(persisted.orEmpty(), pageIds)
        }
        if (baselines > 0) log("queue new baseline shows=$baselines")
        // There is at most one plan, holding the fresh items of all shows placed NEXT. For
        // example, two shows with 3 and 0 fresh items give one plan of 3. With no fresh items the
        // list is empty, so step finishes at once with acked true and the snapshots still advance.
        val plans = listOfNotNull(Plan(top, QueueWhere.NEXT).takeIf { top.isNotEmpty() })
        val where = if (top.isNotEmpty()) "TOP" else "-"
        // The walk starts at plan 0 with nothing handed, no stored target seen and acked true.
        step(account, plans, 0, 0, false, true) { handed, stored, acked ->
            // Advance the snapshots only if every write succeeded.
            if (acked) {
                try {
                    val commitStore = store()
                    for ((id, featured) in nextSeen) {
                        commitStore.putSetting(account, queueNewSeenKey(id), encodeSeen(featured), false)
                    }
                } catch (e: RuntimeException) {
                    // storage failures are ignored here, so done still runs below.
                }
            }
            log(
                "queue new show=${eligible.size} added=$handed" +
                    " where=$where" +
                    " target=${if (stored) "STORED" else "PLAYLIST"}",
            )
            // The reported count sums offer.added for playlist targets and the non-negative
            // results of editStored for stored targets.
            done(handed)
        }
    }

    private fun step(
        account: AccountId,
        plans: List<Plan>,
        i: Int,
        handed: Int,
        stored: Boolean,
        acked: Boolean,
        finish: (Int, Boolean, Boolean) -> Unit,
    ) {
        // finish is always posted to io, even when step is already running there.
        if (i >= plans.size) {
            io.execute { finish(handed, stored, acked) }
            return
        }
        val plan = plans[i]
        // The next plan is started from inside the offer callback, so plans are handled strictly
        // one after another.
        inbox.offer(plan.items, plan.where) { offer ->
            if (offer.target == QueueTarget.PLAYLIST) {
                step(account, plans, i + 1, handed + offer.added, stored, acked, finish)
            } else {
                // Stored targets are written here before any advance.
                io.execute {
                    // A failed write, whether it returns -1 or throws, adds 0 but clears acked,
                    // which blocks the snapshot advance.
                    val committed = try {
                        editStored(account, plan, offer.target)
                    } catch (e: RuntimeException) {
                        -1
                    }
                    step(
                        account,
                        plans,
                        i + 1,
                        handed + committed.coerceAtLeast(0),
                        true,
                        acked && committed >= 0,
                        finish,
                    )
                }
            }
        }
    }

    /** Writes the plan into the stored queue. Returns the number of newly added items,
     *  0 when nothing changed, -1 when the write failed. */
    private fun editStored(account: AccountId, plan: Plan, target: QueueTarget): Int {
        val s = store()
        val current = StoredQueue.read(s, account) // errors propagate — no advance
        // The last played item is passed only when the target is STORED_EMPTY; otherwise the
        // anchor gets null.
        val anchor = StoredQueue.anchor(
            target,
            current,
            if (target == QueueTarget.STORED_EMPTY) StoredQueue.lastPlayed(s, account) else null,
        )
        val (next, newCount) = enqueueMany(current, anchor, plan.items, plan.where)
        // When nothing is new, the method returns 0 without writing, and this still counts as
        // acknowledged.
        if (newCount == 0) return 0
        // Both listed statuses count as success and notify the inbox; any other status yields -1.
        return when (StoredQueue.write(s, account, next)) {
            "COMMITTED", "HELD_IN_MEMORY" -> {
                inbox.storedWritten()
                newCount
            }
            else -> -1
        }
    }

    private class Plan(val items: List<PlayableItem>, val where: QueueWhere)
}
