package com.talsatix.app.download

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.talsatix.shared.download.AUTO_CAPS
import com.talsatix.shared.download.AUTO_COUNTS
import com.talsatix.shared.download.AutoHeld
import com.talsatix.shared.download.AutoItem
import com.talsatix.shared.download.AutoResult
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.EvictReason
import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.download.autoSnapshot
import com.talsatix.shared.download.autoUsage
import com.talsatix.shared.download.candidates
import com.talsatix.shared.download.checkDue
import com.talsatix.shared.download.limitPlan
import com.talsatix.shared.download.planAuto
import com.talsatix.shared.download.runAutoCheck
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.download.AutoCheckOutcome
import com.talsatix.shared.net.BackgroundNet
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Automatic-download orchestrator. It owns the auto settings, the
 * UI state and the check triggers; store and planning work runs on
 * [io], network fetches on [net], and state publications go back to
 * [main]. Transfers themselves are handed to the [AutoSink].
 */
class AutoDownloader(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    /** Runs the catalogue fetch, off both [io] and [main]. */
    private val net: Executor,
    private val sink: AutoSink,
    /** Fetches a show's page by slug. Wrapped by [followed] when that
     *  is set. */
    private val fetchPage: (String) -> ShowFetch?,
    /** True while the sync backend is considered down; checks then
     *  finish with [AutoResult.DOWN] without fetching. */
    private val isDown: () -> Boolean,
    /** One `auto …` line per decision. */
    private val log: (String) -> Unit,
    private val nowMs: () -> Long = { ocNowMs() },
    /** Optional source whose [FollowedSource.pageFetch] wraps the page
     *  fetch. Null = use the fetch as is. */
    private val followed: FollowedSource? = null,
) : AutoListener {
    private var _state by mutableStateOf(AutoUi())
    val state: AutoUi
        get() = _state

    /** Shows with auto download switched off (`autodl.off.<podcastId>`). */
    private var off by mutableStateOf(emptySet<String>())

    private var _afterListen by mutableStateOf(true)

    /** "Remove after listening" (`autodl.after_listen`, on unless switched off). */
    val afterListen: Boolean
        get() = _afterListen

    private val busy = AtomicBoolean(false)
    private val droppedLogged = AtomicBoolean(false)

    /** After each non-outage check: the account and the fetched
     *  episodes per podcast id. */
    @Volatile
    var onPages: ((AccountId, Map<String, List<PlayableItem>>) -> Unit)? = null

    /** Called on the worker thread with the result of every finished check. */
    @Volatile
    var onFinished: ((AutoResult) -> Unit)? = null

    /** Replaces [fetchPage] when set. */
    @Volatile
    var fetchOverride: ((String) -> ShowFetch?)? = null

    /** Overrides the stored cap when set; assigning re-applies the cap. */
    @Volatile
    var capOverride: Long? = null
        set(value) {
            field = value
            // Assigning re-applies the cap on io right away; null falls back to the stored cap.
            applyCap()
        }

    /** Consecutive cap rejections per item. */
    private val capHits = HashMap<String, Int>()

    init {
        sink.autoListener = this
    }

    fun isShowOn(podcastId: String): Boolean = podcastId !in off

    /** Reads the device-wide auto settings, falling back to the defaults
     *  for absent or unknown values. */
    private fun config(): Config {
        val s = store()
        // Only "1" counts as on, so an absent setting means off.
        val on = s.setting(AccountId.DEVICE, ON) == "1"
        val count = s.setting(AccountId.DEVICE, COUNT)
            ?.toIntOrNull()
            ?.takeIf { it in AUTO_COUNTS }
            ?: 3
        // Values outside AUTO_CAPS fall back to 2_000_000_000 bytes.
        val cap = s.setting(AccountId.DEVICE, CAP)?.toLongOrNull()
            ?.takeIf { it in AUTO_CAPS }
            ?: 2_000_000_000L
        val netMode = BackgroundNet.parse(s.setting(AccountId.DEVICE, "net.background"))
        return Config(on, count, cap, netMode)
    }

    private fun snapshot(): List<AutoItem> {
        return autoSnapshot(store(), account(), sink.playing())
    }

    /** Re-reads settings, the per-show opt-outs and the current usage and
     *  publishes them. Applies the stored cap unless it is overridden. */
    fun reload() = io.execute {
        val c = config()
        val a = account()
        val s = store()
        val exclusions = s.libraryRows(a, LibraryList.SUBSCRIPTION)
            .filter { s.setting(a, OFF + it.id) == "1" }
            .map { it.id }
            .toSet()
        val used = autoUsage(snapshot())
        val after = s.setting(AccountId.DEVICE, AFTER_LISTEN) != "0"
        // An active override wins; the stored cap is pushed to the sink only when there is none.
        if (capOverride == null) sink.setCap(c.cap)
        main.execute {
            off = exclusions
            _afterListen = after
            sink.setNetMode(c.netMode)
            _state = state.copy(
                on = c.on,
                count = c.count,
                capBytes = c.cap,
                usedBytes = used,
                unmetered = sink.unmetered,
                netMode = c.netMode,
            )
        }
    }

    fun onForeground() {
        reload()
        io.execute {
            val on = config().on
            main.execute { sink.watchNetwork(on) }
            check(AutoReason.FOREGROUND)
        }
    }

    /** The master toggle. ON: persist, watch networks, run a check.
     *  OFF: persist, stop watching, and remove every unfinished AUTO
     *  download — finished ones stay. */
    fun setOn(on: Boolean) {
        // The UI flips at once; persisting and its effects follow on io.
        main.execute { _state = state.copy(on = on) }
        io.execute {
            store().putSetting(AccountId.DEVICE, ON, if (on) "1" else "0", synced = false)
            log("auto setting key=on value=$on")
            if (on) {
                main.execute { sink.watchNetwork(true) }
                check(AutoReason.SWITCH)
            } else {
                main.execute { sink.watchNetwork(false) }
                val doomed = store().autoUnfinished(null)
                // Finished AUTO downloads are counted only for the log; they stay.
                val kept = store().autoItems().count { it.state == DownloadState.DONE }
                log("auto off scope=ALL removed=${doomed.size} kept=$kept")
                // Called even when nothing is unfinished.
                sink.removeAuto(doomed)
            }
        }
    }

    /** Persists the background network mode, applies it to the sink and
     *  runs a check when auto download is on. */
    fun setNetMode(mode: BackgroundNet) {
        main.execute {
            sink.setNetMode(mode)
            _state = state.copy(unmetered = sink.unmetered, netMode = mode)
        }
        io.execute {
            store().putSetting(AccountId.DEVICE, "net.background", mode.wire, synced = false)
            log("auto setting key=net value=${mode.wire}")
            if (config().on) check(AutoReason.SWITCH)
        }
    }

    /** Episodes per show; values outside [AUTO_COUNTS] are ignored. */
    fun setCount(n: Int) {
        // Out-of-range counts change neither the state nor the store.
        if (n !in AUTO_COUNTS) return
        main.execute { _state = state.copy(count = n) }
        io.execute {
            store().putSetting(AccountId.DEVICE, COUNT, n.toString(), synced = false)
            log("auto setting key=count value=$n")
        }
    }

    /** "Remove after listening"; switched on, the finished auto downloads already heard go. */
    fun setAfterListen(on: Boolean) {
        main.execute { _afterListen = on }
        io.execute {
            store().putSetting(AccountId.DEVICE, AFTER_LISTEN, if (on) "1" else "0", synced = false)
            log("auto setting key=after_listen value=$on")
            removeHeard()
        }
    }

    /** [itemId] was heard to the end: with "remove after listening" on, its finished auto download goes. */
    fun onHeard(itemId: String) = io.execute { removeHeard(itemId) }

    /** Removes the finished, heard auto downloads ([only] that one, else all but the playing one) unless the setting is off. */
    private fun removeHeard(only: String? = null) {
        if (store().setting(AccountId.DEVICE, AFTER_LISTEN) == "0") return
        val ids = snapshot().filter { it.done && it.heard && (it.itemId == only || only == null && !it.playing) }.map { it.itemId }
        if (ids.isNotEmpty()) evict(ids, EvictReason.HEARD)
    }

    /** Size cap; values outside [AUTO_CAPS] are ignored. Persists it and
     *  applies the effective cap right away. */
    fun setCap(bytes: Long) {
        if (bytes !in AUTO_CAPS) return
        main.execute {
            _state = state.copy(capBytes = bytes)
        }
        io.execute {
            store().putSetting(AccountId.DEVICE, CAP, bytes.toString(), synced = false)
            log("auto setting key=cap value=$bytes")
            // The value just persisted is used directly instead of reading it back from the store.
            applyCapNow(capOverride ?: bytes)
        }
    }

    /** Reapply the cap on io against the current input. */
    private fun applyCap() = io.execute { applyCapNow(capOverride ?: config().cap) }

    /** Sets the cap on the sink and evicts what no longer fits. */
    private fun applyCapNow(cap: Long) {
        sink.setCap(cap)
        val ids = limitPlan(snapshot(), cap)
        if (ids.isNotEmpty()) evict(ids, EvictReason.LIMIT)
        refreshUsage()
    }

    /** Per-show auto switch. `on = true` runs a check for this show when
     *  auto download is on; `on = false` removes this show's unfinished
     *  AUTO downloads — finished ones stay. */
    fun setShow(podcastId: String, on: Boolean) {
        main.execute { off = if (on) off - podcastId else off + podcastId }
        io.execute {
            val acct = account()
            store().putSetting(acct, OFF + podcastId, if (on) "0" else "1", synced = false)
            log("auto setting key=show value=$on")
            if (on) {
                if (config().on) {
                    val slug = store().libraryRows(acct, LibraryList.SUBSCRIPTION)
                        .firstOrNull { it.id == podcastId }?.slug
                    if (slug != null) check(AutoReason.FOLLOW, podcastId to slug)
                }
            } else {
                removeShowUnfinished(acct, podcastId)
            }
        }
    }

    /** Turns auto download on for this show only: when the feature is
     *  already on, just re-enables the show; otherwise switches every
     *  other followed show off, turns the feature on and checks now. */
    fun enableOnlyShow(podcastId: String, slug: String) = io.execute {
        val acct = account()
        val s = store()
        // When the feature is already on, nothing else is switched off.
        if (config().on) {
            setShow(podcastId, true)
            return@execute
        }
        val others = s.libraryRows(acct, LibraryList.SUBSCRIPTION)
            .map { it.id }
            .filter { it != podcastId }
        // All other followed shows are opted out before the feature is turned on.
        others.forEach { s.putSetting(acct, OFF + it, "1", synced = false) }
        s.putSetting(AccountId.DEVICE, ON, "1", synced = false)
        // Cleared after the global switch so this show is not left opted out.
        s.putSetting(acct, OFF + podcastId, "0", synced = false) // clear any prior opt-out
        log("auto setting key=only value=${others.size}")
        main.execute {
            // Main-thread state is updated to match what was just written to the store.
            off = (off - podcastId) + others
            _state = state.copy(on = true)
            sink.watchNetwork(true)
        }
        // This check is limited to the one show, so it is not a complete pass.
        check(AutoReason.SWITCH, podcastId to slug)
    }

    /** Follow changes: unfollow removes the show's unfinished AUTO
     *  downloads; follow checks the show when auto download is on and
     *  the show is not switched off. */
    fun onFollow(podcastId: String, slug: String, on: Boolean) {
        io.execute {
            val acct = account()
            if (!on) {
                removeShowUnfinished(acct, podcastId)
            } else if (config().on && store().setting(acct, OFF + podcastId) != "1") {
                check(AutoReason.FOLLOW, podcastId to slug)
            }
        }
    }

    /** Remove this show's unfinished AUTO downloads; finished ones and
     *  non-AUTO rows stay. */
    private fun removeShowUnfinished(acct: AccountId, podcastId: String) {
        val rows = store().downloads(acct).filter {
            it.origin == DownloadOrigin.AUTO && it.parentId == podcastId
        }
        val doomed = rows.filter { it.state != DownloadState.DONE }
        log("auto off scope=SHOW removed=${doomed.size} kept=${rows.size - doomed.size}")
        // Unlike the global switch, the sink is not called when there is nothing to remove.
        if (doomed.isNotEmpty()) sink.removeAuto(doomed.map { acct to it.item.id })
    }

    /**
     * Run one check. Drops the request if a run is in flight; only the
     * first drop per run is logged.
     */
    fun check(reason: AutoReason, only: Pair<String, String>? = null) {
        // Every path after a successful compareAndSet must reach finish(), or busy stays set and
        // every later check is dropped.
        if (!busy.compareAndSet(false, true)) {
            if (droppedLogged.compareAndSet(false, true)) log("auto check dropped reason=${reason.name}")
            return
        }
        // Reset per run, so the first dropped request of each run gets a log line.
        droppedLogged.set(false)
        io.execute {
            try {
                prepare(reason, only)
            } catch (e: Exception) {
                // Anything failing before the fetch counts as an outage.
                finish(reason, AutoResult.OUTAGE, 0, 0, 0, 0, AutoHeld.NONE)
            }
        }
    }

    /** io: down gate → due check (foreground/network only) → target
     *  choice → fetch on [net]. */
    private fun prepare(reason: AutoReason, only: Pair<String, String>?) {
        val acct = account()
        val s = store()
        val c = config()
        if (isDown()) {
            finish(reason, AutoResult.DOWN, 0, 0, 0, 0, AutoHeld.NONE)
            return
        }
        val now = nowMs()
        val metered = !sink.unmetered
        // When nothing can be enqueued, only the pages are refreshed and
        // they have their own timestamp.
        val pagesOnly = !c.on || metered
        if (reason == AutoReason.FOREGROUND || reason == AutoReason.NETWORK) {
            // Only FOREGROUND and NETWORK checks are rate-limited; switches and follows always
            // run.
            val ok = s.setting(acct, if (pagesOnly) PAGES_CHECKED else CHECKED)?.toLongOrNull()
            val outage = s.setting(acct, OUTAGE)?.toLongOrNull()
            if (!checkDue(ok, outage, now)) {
                finish(reason, AutoResult.NOT_DUE, 0, 0, 0, 0, AutoHeld.NONE)
                return
            }
        }

        // Targets: the given show, or every followed show with a slug that
        // is not switched off.
        val followed = s.libraryRows(acct, LibraryList.SUBSCRIPTION)
            .filter { it.kind == RecordKind.SHOW }
        // A given show is checked even if it is switched off or missing from the followed list.
        val targets = if (only != null)
            listOf(only)
        else
            followed.filter { it.slug != null && s.setting(acct, OFF + it.id) != "1" }.map { it.id to it.slug!! }

        net.execute {
            val outcome = try {
                val inner = fetchOverride ?: fetchPage
                // This uses the property [followed], not the local list of followed rows with the
                // same name; the override, when set, is what gets wrapped.
                val fetch = this.followed?.pageFetch(inner) ?: inner
                runAutoCheck(targets, fetch, now)
            } catch (e: Exception) {
                // A thrown fetch becomes an OUTAGE outcome, which apply() records and finishes.
                AutoCheckOutcome(AutoResult.OUTAGE, emptyList(), 0)
            }
            io.execute {
                try {
                    apply(
                        reason,
                        complete = only == null,
                        followedIds = followed.map { it.id }.toSet(),
                        outcome = outcome,
                        now = now,
                        metered = metered,
                    )
                } catch (e: Exception) {
                    // If apply() fails the run still finishes as an outage, so busy is released.
                    finish(reason, AutoResult.OUTAGE, outcome.shows.size, outcome.failed, 0, 0, AutoHeld.NONE)
                }
            }
        }
    }

    /** Back on io: publish pages, then plan, evict, enqueue, persist and
     *  summarise. Timestamps are only written for complete passes. */
    private fun apply(
        reason: AutoReason,
        complete: Boolean,
        followedIds: Set<String>,
        outcome: AutoCheckOutcome,
        now: Long,
        metered: Boolean,
    ) {
        val acct = account()
        val s = store()
        if (outcome.result == AutoResult.OUTAGE) {
            // The outage time is stored only for complete passes; it feeds checkDue on the next
            // foreground or network check.
            if (complete) s.putSetting(acct, OUTAGE, now.toString(), synced = false)
            finish(reason, AutoResult.OUTAGE, 0, outcome.failed, 0, 0, AutoHeld.NONE)
            return
        }

        // Pages are published before the on and metered gates, so followers get fresh episodes
        // even when nothing is enqueued.
        onPages?.invoke(acct, outcome.shows.associate { it.podcastId to it.episodes })
        // Settings are read again because they may have changed while the fetch ran; [metered] is
        // still the value from before the fetch.
        val c = config()
        if (complete) s.putSetting(acct, PAGES_CHECKED, now.toString(), synced = false)

        if (!c.on) {
            finish(reason, AutoResult.OFF, outcome.shows.size, outcome.failed, 0, 0, AutoHeld.NONE, outcome.shows.size)
            return
        }
        if (metered) {
            // No shows count as processed when metered, but the page count is still logged.
            finish(reason, AutoResult.METERED, 0, outcome.failed, 0, 0, AutoHeld.NONE, outcome.shows.size)
            return
        }

        // Drop seen records of shows no longer followed (complete passes only).
        if (complete) s.pruneAutoSeenShows(acct, followedIds)

        // Trim each fetched show's seen records to its current page.
        outcome.shows.forEach { show ->
            if (show.episodes.isNotEmpty()) s.pruneAutoSeen(acct, show.podcastId, show.episodes.map { it.id }.toSet())
        }

        val owned = s.downloads(acct).mapTo(mutableSetOf()) { it.item.id }
        val heard = s.completedEpisodes(acct, outcome.shows.flatMap { show ->
            show.episodes.map { it.id }
        })
        val cands = candidates(outcome.shows, c.count, owned, s.autoSeen(acct), heard)
        val snap = snapshot()
        val plan = planAuto(cands, snap, capOverride ?: c.cap, sink.freeBytes())

        // Room is made before the new items are queued.
        if (plan.evict.isNotEmpty()) evict(plan.evict, EvictReason.ROOM)
        for (item in plan.enqueue) {
            // Items without a parent ref are neither marked seen nor queued.
            val parent = item.ref?.parentId ?: continue
            // Marked seen before the transfer is queued on main; the add callback undoes the mark
            // unless the result is QUEUED, REQUEUED or ALREADY, so a later check may pick the item
            // again.
            s.markAutoSeen(acct, parent, listOf(item.id), now)
            main.execute {
                // Undo the seen mark when the transfer could not be queued.
                sink.addAuto(item) { result ->
                    if (result != DownloadAdd.QUEUED
                        && result != DownloadAdd.REQUEUED
                        && result != DownloadAdd.ALREADY
                    ) {
                        io.execute { store().unmarkAutoSeen(acct, item.id) }
                    }
                }
            }
        }
        // Written only after planning and enqueueing are done, so a pass that throws earlier stays
        // due.
        if (complete) s.putSetting(acct, CHECKED, now.toString(), synced = false)
        finish(reason, AutoResult.OK, outcome.shows.size, outcome.failed, plan.enqueue.size, plan.evict.size, plan.held)
    }

    /**
     * Finish one run: log the summary, release the busy flag, notify
     * [onFinished] and publish usage/held/outage for OK and OUTAGE results.
     */
    private fun finish(
        reason: AutoReason,
        result: AutoResult,
        shows: Int,
        failed: Int,
        picked: Int,
        evicted: Int,
        held: AutoHeld,
        pages: Int? = null,
    ) {
        // This local string is the optional pages suffix of the log line; it shadows the [net]
        // executor.
        val net = if (pages != null) " pages=$pages" else ""
        log("auto check reason=${reason.name} result=${result.name} shows=$shows failed=$failed picked=$picked evicted=$evicted held=${held.name}$net")
        // Computed on io (the store read is not main-safe), published
        // on main.
        val used = if (result == AutoResult.OK || result == AutoResult.OUTAGE) autoUsage(snapshot()) else null
        // The busy flag is released before [onFinished] runs, so a check started from that
        // callback is not dropped.
        busy.set(false)
        onFinished?.invoke(result)
        main.execute {
            // OK clears the outage flag and OUTAGE sets it; other results leave the published
            // state as it is.
            _state = when (result) {
                AutoResult.OK -> _state.copy(
                    usedBytes = used ?: _state.usedBytes, held = held, outage = false,
                )
                AutoResult.OUTAGE -> _state.copy(
                    usedBytes = used ?: _state.usedBytes, outage = true,
                )
                else -> _state // other results leave the state unchanged
            }
        }
    }

    /** Removes the given items for the current account and the device
     *  account. */
    private fun evict(ids: List<String>, reason: EvictReason) {
        log("auto evict reason=${reason.name} count=${ids.size}")
        // distinct() avoids duplicate removal pairs when the current account is DEVICE.
        val audience = listOf(account(), AccountId.DEVICE).distinct()
        sink.removeAuto(ids.flatMap { id -> audience.map { a -> a to id } })
    }

    /** Recomputes the AUTO usage and publishes it. Called off-main. */
    private fun refreshUsage() {
        val used = autoUsage(snapshot())
        main.execute { _state = _state.copy(usedBytes = used) }
    }

    // ---- AutoListener ----

    override fun onNetwork(unmetered: Boolean) {
        // An unmetered network with auto download on triggers a check.
        _state = _state.copy(unmetered = unmetered)
        if (unmetered && _state.on) check(AutoReason.NETWORK)
    }

    override fun onChanged() {
        // Usage reads the store, so it is recomputed on io.
        io.execute { refreshUsage() }
    }

    override fun onCapHit(itemId: String) {
        io.execute {
            // capHits is only read and written inside io tasks.
            val n = (capHits[itemId] ?: 0) + 1
            capHits[itemId] = n
            val items = store().ownedDownloads()
            val item = items[itemId]
            // Only the first CAP_HITS_MAX - 1 hits are replanned; with 3, hits 1 and 2 replan, and
            // hit 3 removes the item without planning.
            val candidate = (if (item != null && n < CAP_HITS_MAX)
                planAuto(listOf(item), snapshot().filter { it.itemId != itemId }, capOverride ?: config().cap, sink.freeBytes())
            else null)
            // When the item cannot fit (or was rejected too often), remove it
            // and clear its seen mark so a later check may pick it again.
            if (candidate == null || candidate.enqueue.isEmpty()) {
                capHits.remove(itemId)
                log("auto capped removed=1")
                val audience = listOf(account(), AccountId.DEVICE).distinct()
                // The seen mark is cleared for both accounts, matching the pairs removed below.
                audience.forEach { store().unmarkAutoSeen(it, itemId) }
                sink.removeAuto(audience.map { it to itemId })
            } else if (candidate.evict.isNotEmpty()) {
                // Make room so the item fits on the sink's retry.
                evict(candidate.evict, EvictReason.ROOM)
            }
        }
    }

    private class Config(val on: Boolean, val count: Int, val cap: Long, val netMode: BackgroundNet)

    companion object {
        private const val CAP_HITS_MAX = 3

        const val ON = "autodl.on"
        const val COUNT = "autodl.count"
        const val CAP = "autodl.cap_bytes"
        const val OFF = "autodl.off."
        const val CHECKED = "autodl.checked_at_ms"
        const val PAGES_CHECKED = "autodl.pages_checked_at_ms"
        const val OUTAGE = "autodl.outage_at_ms"
        const val AFTER_LISTEN = "autodl.after_listen"

        /** The show-page fetch over the sync transport ([showFetchOf]). */
        fun showFetch(transport: SyncTransport, origin: String = "https://app.example"): (String) -> ShowFetch =
            showFetchOf(transport, origin)
    }
}
