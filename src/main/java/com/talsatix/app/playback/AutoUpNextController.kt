package com.talsatix.app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.AutoInput
import com.talsatix.shared.library.AutoItem
import com.talsatix.shared.library.AutoReason
import com.talsatix.shared.library.Dismissal
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.library.autoUpNext
import com.talsatix.shared.library.decodeDismissed
import com.talsatix.shared.library.encodeDismissed
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.playableId
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.show.markInput
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import java.util.concurrent.Executor

/** Debounce for automatic Up Next refreshes. */
const val AUTO_REFRESH_DEBOUNCE_MS: Long = 2000

/**
 * The single owner of Upnext's automatic segment. It recomputes the pure `autoUpNext` ranking
 * and:
 *   • rewrites ONLY the auto TAIL (`QueuePort.setLibraryTail`) when the computed ids change;
 *   • serves the Not-now / mark-played actions and the on/off switch.
 *
 * Recomputation is never continuous: callers `refresh(reason)`, and triggers are coalesced into
 * one run on the IO executor, delayed 2 s through [after] when a scheduler is given.
 * [tailBlocking] returns the last computed tail, computing once only when none exists yet.
 */
class AutoUpNextController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val port: QueuePort,
    private val latest: (AccountId) -> Pair<List<LatestEpisode>, List<String>>,
    private val prefs: (String) -> NewEpisodes,
    private val online: () -> Boolean,
    private val nowMs: () -> Long = { ocNowMs() },
    private val log: (String) -> Unit = {},
    private val after: ((Long, () -> Unit) -> Unit)? = null,
    private val markLatest: (List<LatestEpisode>) -> Unit = {},
) : AutoUpNextActions {

    private var enabled by mutableStateOf(true)

    private var lastIds: List<String> = emptyList()

    /** Latest computed ranking, keyed by item id. */
    @Volatile private var lastItems: Map<String, AutoItem> = emptyMap()

    private var pendingReason: String? = null

    /** Automatically-built switch — persists the choice and recomputes. */
    override var on: Boolean
        get() = enabled
        set(on) {
            enabled = on
            io.execute {
                try {
                    store().putSetting(account(), "queue.auto", if (on) "1" else "0", false)
                    log("queue auto switch on=$on")
                } catch (e: RuntimeException) {
                    log("queue auto switch failed")
                }
                // This runs after the persist attempt, even a failed one, so build re-reads the
                // stored value.
                forceRefresh("switch")
            }
        }

    /** Schedules a recompute on the IO executor. */
    fun refresh(reason: String) {
        io.execute { arm(reason) }
    }

    /** Coalesces triggers: a newer reason replaces the pending one, only the first arms a run. */
    private fun arm(reason: String) {
        // A non-null pendingReason means a run is already scheduled. The newer reason overwrites
        // it so that run logs the latest trigger, and no second run is armed.
        val armed = pendingReason != null
        pendingReason = reason
        if (armed) return
        val wait = after
        if (wait == null) {
            io.execute { runNow() }
        } else {
            // Triggers within this 2000 ms window collapse into the single run armed here.
            wait(AUTO_REFRESH_DEBOUNCE_MS) { io.execute { runNow() } }
        }
    }

    private fun runNow() {
        // Null means forceRefresh already consumed this trigger, so a debounced run that arrives
        // later does nothing.
        val reason = pendingReason ?: return
        pendingReason = null
        try {
            build(reason)
        } catch (e: RuntimeException) {
            log("queue auto reason=$reason failed")
        }
    }

    /** Recompute + rewrite the queue tail. Runs on the IO executor. */
    private fun build(reason: String) {
        val s = store()
        val acct = account()
        // The saved value is read fresh every build: default ON, only "0" disables.
        enabled = s.setting(acct, "queue.auto") != "0"
        val items = if (!enabled) emptyList() else compute(s, acct)
        // This is replaced before the tail is written, so item() and markPlayed see the new
        // ranking even when the tail is unchanged.
        lastItems = items.associateBy { it.item.id }
        val ids = items.map { it.item.id }
        // Counts only, never ids.
        val newN = items.count { it.reason == AutoReason.NEW }
        val resumeN = items.count { it.reason == AutoReason.RESUME }
        val bookN = items.count { it.reason == AutoReason.BOOK }
        log("queue auto reason=$reason items=${items.size} new=$newN resume=$resumeN book=$bookN")
        // The tail is rewritten only when the ordered id list differs. Items with the same ids but
        // changed content leave the queue untouched.
        if (ids != lastIds) {
            lastIds = ids
            port.setLibraryTail(items.map { it.item })
        }
    }

    /** Assemble the pure-algorithm inputs from the store and run the ranking. */
    private fun compute(s: LocalStore, acct: AccountId): List<AutoItem> {
        val (episodes, pins) = latest(acct)
        val followed = s.libraryRows(acct, LibraryList.SUBSCRIPTION)
            .filter { it.kind == RecordKind.SHOW }.map { it.id }.toSet()
        val recents = s.recents(acct)
        val queued = StoredQueue.read(s, acct).map { it.id }.toSet()
        val current = StoredQueue.lastPlayed(s, acct)?.id

        // One batched completion read for feed heads plus recents.
        val ids = episodes.map { playableId(PlayableKind.PODCAST_EPISODE, it.episode.id) } +
            recents.map { playableId(PlayableKind.PODCAST_EPISODE, it.id) }
        val completed = s.completedEpisodes(acct, ids)

        val downloaded = s.downloads(acct)
            .filter { it.state == DownloadState.DONE }.map { it.item.id }.toSet()

        val input = AutoInput(
            nowMs(),
            followed,
            prefs,
            episodes,
            pins,
            recents,
            { kind: RecordKind, id: String -> s.positionOf(acct, kind, id)?.input },
            completed,
            downloaded,
            queued,
            current,
            decodeDismissed(s.setting(acct, "queue.auto.dismissed")),
            online(),
        )
        return autoUpNext(input)
    }

    /**
     * The computed TAIL for a platform host's child browse. Returns the last computed tail; when
     * none exists yet, computes once so a cold first pull still shows content, and never throws.
     */
    fun tailBlocking(): List<PlayableItem> {
        // An empty map also covers "switched off" and "ranking was empty". Each pull in those
        // cases recomputes.
        val known = lastItems.values.map { it.item }
        if (known.isNotEmpty()) return known
        return try {
            val s = store()
            val acct = account()
            if (s.setting(acct, "queue.auto") == "0") emptyList()
            else compute(s, acct).map { it.item }
        } catch (e: RuntimeException) {
            emptyList()
        }
    }

    /** The hydrated episode item for a row, by id. */
    override fun item(mediaId: String): PlayableItem? = lastItems[mediaId]?.item

    /** "Not now": record a dismissal, then recompute. */
    fun notNow(item: PlayableItem) = notNow(item.id)

    override fun notNow(mediaId: String) {
        io.execute {
            try {
                val s = store()
                val acct = account()
                // Newest first. Any earlier entry for the same id is dropped, so an id appears at
                // most once.
                val next = listOf(Dismissal(mediaId, nowMs())) +
                    decodeDismissed(s.setting(acct, "queue.auto.dismissed")).filter { it.id != mediaId }
                s.putSetting(acct, "queue.auto.dismissed", encodeDismissed(next), false)
                log("queue auto not-now")
            } catch (e: RuntimeException) {
                log("queue auto not-now failed")
            }
            // This recomputes even if the write failed, so the queue reflects whatever was
            // actually stored.
            forceRefresh("not-now")
        }
    }

    fun markPlayed(item: PlayableItem) = markPlayed(item.id)

    override fun markPlayed(mediaId: String) {
        io.execute {
            try {
                // Only ids from the last ranking with an EPISODE ref are marked; anything else is
                // silently skipped.
                val item = lastItems[mediaId]?.item
                val ref = item?.ref
                if (item != null && ref != null && ref.kind == RecordKind.EPISODE) {
                    val acct = account()
                    val cached = latest(acct).first.firstOrNull { it.episode.id == ref.id }
                    // Feed-head episodes go through markLatest. Others get a played position built
                    // from the stored one and the item's duration.
                    if (cached != null) {
                        markLatest(listOf(cached))
                    } else {
                        val s = store()
                        val stored = s.positionOf(acct, RecordKind.EPISODE, ref.id)?.input
                        s.recordPosition(acct, markInput(ref.id, ref.parentId, true, stored, item.durationMs))
                    }
                    log("queue auto mark played")
                }
            } catch (e: RuntimeException) {
                log("queue auto mark played failed")
            }
            forceRefresh("mark-played")
        }
    }

    /** A user action: skip the debounce and recompute immediately. */
    private fun forceRefresh(reason: String) {
        // Taking over pendingReason also absorbs any pending debounced trigger, because that later
        // run finds null and returns.
        pendingReason = reason
        runNow()
    }
}
