package com.talsatix.app.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.download.readShowPages
import com.talsatix.shared.download.AutoResult
import com.talsatix.shared.download.PageReadOutcome
import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.library.LatestCache
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.library.decodeLatestCache
import com.talsatix.shared.library.encodeLatestCache
import com.talsatix.shared.library.encodePins
import com.talsatix.shared.library.latestRows
import com.talsatix.shared.library.mergeLatest
import com.talsatix.shared.library.parsePins
import com.talsatix.shared.library.withPin
import com.talsatix.shared.library.LatestSlice
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.playableId
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.episodeState
import com.talsatix.shared.show.markInput
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.RefreshBudget
import com.talsatix.shared.sources.isSourceLocalId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.newStoreLock
import java.util.concurrent.Executor

/**
 * The "Latest" list: the newest episodes across every followed show, merged into one newest-first list. The network
 * read runs on [net] via [readShowPages], and only when the cache is stale or the followed set changed
 * (or when forced), and not while checks are down.
 *
 * The cache is stored locally per account; [reload] drops it. Played/in-progress are derived from local position
 * records on every [refreshLocal]; pins via [setPinned]. [onPages] hands the host the read episodes per show.
 */
class LatestController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val net: Executor,
    private val fetchPage: (String) -> ShowFetch?,
    private val isDown: () -> Boolean,
    private val log: (String) -> Unit,
    private val nowMs: () -> Long = { ocNowMs() },
    /** Optional followed-source reader; null runs the plain local read. */
    private val followed: FollowedSource? = null,
    private val desktop: Boolean = false,
) {
    /** The personal-feeds controller over [followed]; null when unset. */
    val personal: PersonalFeedsController? by lazy {
        // Built once on first access and shares this controller's executors and clock.
        followed?.let { PersonalFeedsController(store, account, io, main, net, it, log, nowMs) }
    }

    private val busyLock = newStoreLock()
    private var busy: Boolean = false

    /** When set, a due read invokes this instead of the network fan-out. */
    @Volatile
    var reader: (() -> Unit)? = null

    /**
     * Called on the worker thread after a successful read with each read show's playable episodes, keyed by the
     * show's id. Unset ⇒ no-op.
     */
    @Volatile
    var onPages: ((AccountId, Map<String, List<PlayableItem>>) -> Unit)? = null

    /** Called on the worker thread after a successful read has persisted the merged Latest cache. Unset ⇒ no-op. */
    @Volatile
    var onCacheWritten: (() -> Unit)? = null

    /** Test/host seam: override page acquisition for the public read path. */
    @Volatile
    var fetchOverride: ((String) -> ShowFetch?)? = null

    /** The last read attempt and the followed set it covered, used to throttle repeated reads. */
    private var lastTryMs: Long = 0L
    private var lastTryShows: Set<String> = emptySet()

    private var cache: LatestCache? = null
    private var pins: List<String> = emptyList()

    private var playedIds: Set<String> = emptySet()
    private var stateMap: Map<String, EpisodeState> = emptyMap()
    private var followedIds: Set<String> = emptySet()
    private var outageNow: Boolean = false

    var ui: LatestUi by mutableStateOf(LatestUi())
        private set

    companion object {
        /** App-local storage scope for the merged cache. */
        const val CACHE = "latest.cache.v1"

        /** App-local storage scope for the pinned-show list. */
        const val PINS = "latest.pins"
    }

    /** The cached Latest playable ids for the show, or null when none are cached for it. */
    fun cachedPlayableIds(acct: AccountId, podcastId: String): List<String>? {
        // Without an in-memory cache, this decodes the stored one on every call and does not keep
        // it.
        val c = cache ?: decodeLatestCache(store().setting(acct, CACHE))
        val rows = c?.episodes ?: emptyList()
        val ids = rows.filter { it.showId == podcastId }.map { playableId(PlayableKind.PODCAST_EPISODE, it.episode.id) }
        // An empty match yields null, not an empty list.
        return ids.takeIf { it.isNotEmpty() }
    }

    /** Raw cache + pins for an account, without a re-fetch. */
    fun cacheAndPins(acct: AccountId): Pair<List<LatestEpisode>, List<String>> {
        val s = store()
        val c = cache ?: decodeLatestCache(s.setting(acct, CACHE))
        val rows = c?.episodes ?: emptyList()
        val pinIds = parsePins(s.setting(acct, PINS))
        return rows to pinIds
    }

    /** Ingest a finished read outcome on the worker: fold the pages into the merged cache, persist it, refresh local state, publish. */
    fun ingest(outcome: PageReadOutcome, followedIds: Set<String>, now: Long) {
        // This path bypasses the busy flag and the throttle.
        io.execute { try { apply(outcome, followedIds, now) } catch (e: Exception) { log("latest read shows=0 failed=0 rows=0 result=OUTAGE") } }
    }

    /** The rows of the current snapshot: the cached episodes filtered by [latestRows]. */
    fun rows(): List<LatestEpisode> =
        ui.let { latestRows(it.all, it.followed, nowMs(), it.played) }

    /** Drop the cache and the throttle, reset the UI to empty, and re-derive local state. */
    fun reload() {
        io.execute {
            // Clearing the cache also makes the next due check stale, so the next onShown reads
            // unless checks are down.
            cache = null; lastTryMs = 0L; lastTryShows = emptySet()
            main.execute { ui = LatestUi() }
            refreshLocal()
        }
    }

    /**
     * Refresh local state on every Latest open and run the read when due. [force] skips the stale/throttle gates.
     */
    fun onShown(force: Boolean = false) {
        io.execute { try { refreshLocal(); maybeRead(force) } catch (e: Exception) { log("latest read shows=0 failed=0 rows=0 result=OUTAGE") } }
    }

    /** Re-derive played/in-progress from the local position records only, with no network. */
    fun refreshStates() { io.execute { try { refreshLocal() } catch (e: Exception) { } } }

    /** Log what the user viewed: the rows shown, the distinct shows among them, and the active tab. */
    fun logView(rows: Int, shows: Int, tab: String) { log("latest view rows=$rows shows=$shows tab=$tab") }

    /**
     * Mark the given episodes played: one completed position per episode, with the episode's duration when known,
     * then re-derive the local state.
     */
    fun markPlayed(items: List<LatestEpisode>) {
        // An empty list schedules no work and logs nothing.
        if (items.isEmpty()) return
        io.execute { try {
            val s = store()
            val acct = account()
            for (e in items) {
                val current = s.positionOf(acct, RecordKind.EPISODE, e.episode.id)?.input
                s.recordPosition(
                    acct,
                    markInput(e.episode.id, e.showId, true, current, e.episode.durationSeconds?.let { it * 1000 }),
                )
            }
            log("latest mark played count=${items.size}")
            refreshLocal()
        } catch (e: Exception) { log("latest mark played count=${items.size} result=FAILED error=${e.javaClass.simpleName}") } }
    }

    /** Pin or unpin a show: persist the pin set, republish the same data, log the transition. */
    fun setPinned(podcastId: String, on: Boolean) {
        io.execute { try {
            val acct = account()
            val updated = withPin(pins, podcastId, on)
            store().putSetting(acct, PINS, encodePins(updated), false)
            // The in-memory pins change only after the new set has been persisted.
            pins = updated
            log("pin id=${if (on) "set" else "unset"} pinned=${updated.size}")
            publish()
        } catch (e: Exception) { log("pin id=${if (on) "set" else "unset"} result=FAILED error=${e.javaClass.simpleName}") } }
    }

    // internals

    /** The followed shows as (id, slug): the subscribed library shows, plus the [followed] reader's personal targets when wired. */
    private fun followedRows(): List<Pair<String, String?>> {
        val rows = store().libraryRows(account(), LibraryList.SUBSCRIPTION).filter { it.kind == RecordKind.SHOW }.map { it.id to it.slug }
        val personal = followed?.personalTargets(account()) ?: emptyList()
        return rows + personal.map { it.first to it.second }
    }

    /** Re-derive local-only state: played/in-progress per episode from its position record, the pins, and the followed set; then publish. */
    private fun refreshLocal() {
        val s = store()
        val acct = account()
        // The stored cache is decoded only while nothing is in memory; reload nulls it to force a
        // re-decode.
        if (cache == null) cache = decodeLatestCache(s.setting(acct, CACHE))
        pins = parsePins(s.setting(acct, PINS))
        followedIds = followedRows().map { it.first }.toSet()
        val nextPlayed = HashSet<String>()
        val nextState = HashMap<String, EpisodeState>()
        for (e in cache?.episodes ?: emptyList()) {
            // Episodes with no position record count as unplayed and appear in neither set.
            val position = s.positionOf(acct, RecordKind.EPISODE, e.episode.id)?.input ?: continue
            // The position record's duration wins. Otherwise seconds are converted, e.g. 1800 s
            // becomes 1,800,000 ms.
            val duration = position.durationMs ?: e.episode.durationSeconds?.let { it * 1000 }
            when (val derived = episodeState(position.positionMs, duration, position.completed)) {
                is EpisodeState.Played -> nextPlayed.add(e.episode.id)
                is EpisodeState.InProgress -> nextState[e.episode.id] = derived
                is EpisodeState.Unplayed -> Unit
            }
        }
        playedIds = nextPlayed
        stateMap = nextState
        publish(ready = true)
    }

    /** Push the current snapshot (cache + local state + pins + outage) to the UI on the main thread. */
    private fun publish(ready: Boolean = true, outage: Boolean? = null) {
        val hasCache = cache != null
        val all = cache?.episodes ?: emptyList()
        val next = LatestUi(
            loaded = ready,
            read = hasCache,
            all = all,
            played = playedIds,
            states = stateMap,
            pins = pins,
            followed = followedIds,
            outage = outage ?: outageNow,
        )
        // The outage flag is remembered, so later publishes without an outage argument keep
        // showing it.
        outageNow = next.outage
        main.execute { ui = next }
    }

    /** Run the read when due: off the main thread, one at a time, never when checks are down or nobody is followed. */
    private fun maybeRead(force: Boolean) {
        val follows = followedRows()
        // Nobody followed: skipped without stamping the throttle.
        if (follows.isEmpty()) { log("latest read shows=0 failed=0 rows=0 result=SKIPPED"); return }
        val now = nowMs()
        val ids = follows.map { it.first }.toSet()
        // 30 minutes
        val stale = cache == null || now - cache!!.at >= 1_800_000L || cache!!.shows != ids
        // A zero lastTryMs means no attempt yet. An attempt within 30 minutes throttles only while
        // the followed set is unchanged.
        val throttled = lastTryMs != 0L && now - lastTryMs < 1_800_000L && lastTryShows == ids
        // force bypasses both the staleness and throttle gates, but not the down check or the busy
        // flag.
        if (!force && (!stale || throttled)) { log("latest read shows=0 failed=0 rows=${rows().size} result=SKIPPED"); return }
        // Without a followed source, skip while checks are down.
        val offline = followed == null && isDown()
        if (offline) { log("latest read shows=0 failed=0 rows=${rows().size} result=SKIPPED"); return }
        // A host reader takes the throttle stamp but skips the busy flag, so overlapping host
        // reads are not prevented here.
        reader?.let { r -> lastTryMs = now; lastTryShows = ids; r(); return }   // a host reader replaces the fan-out below.
        // Only one network fan-out runs at a time; a call that finds busy set returns quietly, and
        // the flag is cleared in the finally block after apply, even when apply throws.
        if (!busyLock.withLock { if (busy) false else { busy = true; true } }) return
        // The throttle is stamped before the network call, so a failed or outage read still blocks
        // retries of the same followed set for 30 minutes unless forced or reloaded.
        lastTryMs = now
        lastTryShows = ids
        // Followed shows with no slug stay in ids but are left out of the fetch targets.
        val targets = follows.mapNotNull { (id, slug) -> slug?.let { id to it } }
        val direct = followed
        val fetch = fetchOverride ?: fetchPage
        net.execute {
            val outcome = try {
                if (direct == null) readShowPages(targets, fetch)
                else {
                    val at = nowMs()
                    direct.refresh(if (desktop) RefreshBudget.desktop(at) else RefreshBudget.phoneForeground(at, true))
                    readShowPages(direct.order(targets), direct.pageFetch(fetch))
                }
            } catch (e: Exception) {
                // Any failure becomes an OUTAGE outcome, so apply still runs on io and the busy
                // flag is released.
                PageReadOutcome(AutoResult.OUTAGE, emptyList(), 0)
            }
            io.execute {
                try {
                    apply(outcome, ids, now)
                } catch (e: Exception) {
                    log("latest read shows=0 failed=0 rows=0 result=OUTAGE")
                } finally {
                    busyLock.withLock { busy = false }
                }
            }
        }
    }

    private fun apply(outcome: PageReadOutcome, ids: Set<String>, now: Long) {
        // An outage is either an explicit OUTAGE result or a read where every show failed. The
        // previous cache stays as it is and only the outage flag is published. Zero pages with
        // zero failures falls through and merges.
        if (outcome.result == AutoResult.OUTAGE || (outcome.pages.isEmpty() && outcome.failed > 0)) {
            publish(ready = true, outage = true)
            log("latest read shows=${outcome.pages.size} failed=${outcome.failed} rows=${rows().size} result=OUTAGE")
            return
        }
        // A page's show may carry a different id; stamp the followed id on it.
        val slices = outcome.pages.map { read ->
            val podcast = if (read.page.show.podcast.id == read.podcastId) read.page.show.podcast
            else read.page.show.podcast.copy(id = read.podcastId)
            LatestSlice(show = podcast, episodes = read.page.episodes)
        }
        // Merging with the previous rows keeps episodes of shows that were not read this time.
        val merged = mergeLatest(slices, cache?.episodes ?: emptyList(), followed = ids, now = now)
        val next = LatestCache(at = now, shows = ids, episodes = merged)
        // The cache is persisted before it is assigned, so a failing write leaves the in-memory
        // cache unchanged.
        store().putSetting(account(), CACHE, encodeLatestCache(next), false)
        cache = next
        // refreshLocal publishes with the remembered outage flag; the publish after it clears that
        // flag for this successful read.
        refreshLocal()
        publish(ready = true, outage = false)
        // Notify the host that the Latest cache was rewritten.
        onCacheWritten?.invoke()
        onPages?.invoke(
            account(),
            outcome.pages.associate { read ->
                val podcast = if (read.page.show.podcast.id == read.podcastId) read.page.show.podcast
                else read.page.show.podcast.copy(id = read.podcastId)
                // Source-local episode ids are excluded. Episodes that episodePlayable rejects are
                // dropped, so a show's list may be empty.
                read.podcastId to read.page.episodes
                    .filter { !isSourceLocalId(it.id) }
                    .mapNotNull { episodePlayable(podcast, it, now) }
            },
        )
        val rowCount = latestRows(merged, ids, now, playedIds).size
        // A successful read is logged as EMPTY when the merged list has no episodes.
        log("latest read shows=${outcome.pages.size} failed=${outcome.failed} rows=$rowCount result=${if (merged.isEmpty()) "EMPTY" else "OK"}")
    }
}
