package com.talsatix.app.show

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.catalog.needsRefresh
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.ShowFilter
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.show.ShowSort
import com.talsatix.shared.show.episodeState
import com.talsatix.shared.show.markInput
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.showKey
import com.talsatix.shared.show.showListRows
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.show.showSections
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * Show page state for Compose. Page 1 comes from the cache and is then
 * revalidated by conditional GET; further pages append through load more.
 * Private (pf-) shows are read locally and sorted in place.
 */
class ShowController(
    private val cache: ScreenCache,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val origin: String = "https://podcasts.example",
    // playback progress store; null leaves every row unplayed
    private val progress: EpisodeProgress? = null,
    // reads a private show by slug without the network; null where there is none
    private val personal: ((slug: String) -> ShowPage?)? = null,
) {
    var ui by mutableStateOf(ShowUi())
        private set

    private var slug: String? = null
    private var ticket = 0 // bumps on open and close; older landings drop
    private var badSlug = false
    // page 1, with its sections; state, since the rows read it as they draw, and on coming back
    // they are drawn before it lands
    private var page: ShowPage? by mutableStateOf(null)
    private var extra: List<CatalogEpisode> = emptyList() // rows added by load more
    private var reachPage = 1
    private var reachNext = false
    private var more = MoreState.IDLE
    private var chosen: ShowSort? = null
    private var generation = 0 // sort changes: a stale leg drops its landing
    // when each loaded row was resolved, the time handed to its playable
    private val resolvedAt = HashMap<String, Long>()
    private var read = false
    private var inFlight = false
    private var held: StoredScreen? = null
    private var lastDownAt: Long? = null
    private var offline = false
    private var refused = false
    private var missing = false // 404, or no private page: not found
    private var isPrivate = false // private show, pf- slug
    private var states: Map<String, EpisodeState> = emptyMap()
    private var statesFor: Set<String> = emptySet()

    private fun say(line: String) = log("OcShow", line)

    /** Idempotent: calling again with the same slug no-ops. */
    fun open(target: String) {
        if (target == slug) return
        ticket += 1
        slug = target
        page = null
        extra = emptyList() // rows of the last show must not carry over
        reachPage = 1
        reachNext = false
        more = MoreState.IDLE
        chosen = null
        generation += 1
        resolvedAt.clear()
        read = false
        inFlight = false
        held = null
        lastDownAt = null
        offline = false
        refused = false
        missing = false
        states = emptyMap()
        statesFor = emptySet()
        // This is set before the slug check below, which depends on it.
        isPrivate = target.startsWith(PRIVATE_SLUG_PREFIX)
        // private slugs gate on their own prefix, never on catalog shape
        badSlug = if (isPrivate) false else !isCatalogSlug(target)
        // This renders LOADING, or NOT_FOUND for a bad slug, before any read starts.
        rebuild()
        if (badSlug) return
        if (isPrivate) {
            readPersonal(ticket, target)
            return
        }
        ensure(ticket, target)
    }

    /** Bumping the ticket drops every landing still in flight for this show. */
    fun close() {
        ticket += 1
        // Only the ticket and slug reset here. Since slug is now null, the next open of any slug,
        // this one included, resets the rest.
        slug = null
    }

    /** Errors retry in place; a bad slug has nothing to retry. */
    fun retry() {
        val current = slug ?: return
        if (badSlug) return
        if (isPrivate) {
            // local reader: a retry is a re-read, never a network leg
            readPersonal(ticket, current)
            return
        }
        if (page == null) {
            // a manual retry clears the last failure so the refresh goes out now
            lastDownAt = null
            offline = false
            refused = false
            ensure(ticket, current)
            rebuild()
        } else if (more == MoreState.FAILED) loadMore()
    }

    /** Coming back online revalidates a catalog show. */
    fun onReachability(reachability: Reachability) {
        val current = slug ?: return
        if (reachability != Reachability.ONLINE || badSlug || isPrivate) return
        // As in retry, the last failure no longer counts toward needsRefresh.
        lastDownAt = null
        ensure(ticket, current)
    }

    /**
     * Fetches the next page and appends the rows not already shown. A
     * fetch already running or a failed one leaves the state to retry.
     */
    fun loadMore() {
        val current = slug ?: return
        if (isPrivate || page == null) return // private: nothing beyond
        if (!reachNext || more == MoreState.LOADING) return
        val target = reachPage + 1
        // When no request can be built for this page, the state is left unchanged.
        val req = showPageRequest(current, target, null, chosen) ?: return
        more = MoreState.LOADING
        rebuild()
        val at = ticket
        val forGeneration = generation
        net.execute {
            val leg = exchangeLeg(transport, req, "MORE", nowMs) { say(it) }
            val body = leg.answer?.body
            val landed = if (leg.outcome == FetchOutcome.OK && body != null) {
                parseShowPage(body, origin)
            } else {
                null
            }
            main.execute {
                // The ticket is checked first, so another show's landing logs as stale while a
                // landing from an older sort of this show drops silently.
                if (at != ticket) return@execute staleLanding()
                if (forGeneration != generation) return@execute
                // A landing for any page other than the one asked for counts as a failure, so
                // reachPage only ever steps by one.
                if (landed != null && landed.page == target) {
                    val landedAt = nowMs()
                    val known = (page?.episodes.orEmpty() + extra).map { it.id }.toHashSet()
                    // known.add is false for an id already present, so this drops rows already
                    // shown and repeats inside the landed page itself.
                    val fresh = landed.episodes.filter { known.add(it.id) }
                    fresh.forEach { resolvedAt[it.id] = landedAt }
                    extra = extra + fresh
                    reachPage = landed.page
                    reachNext = landed.hasNext
                    more = MoreState.IDLE
                } else {
                    more = MoreState.FAILED
                }
                rebuild()
            }
        }
    }

    /**
     * Fetches page 1 again in the chosen order; a failed fetch keeps the
     * order that is rendered. Private shows re-sort locally.
     */
    fun setSort(sort: ShowSort) {
        val current = slug ?: return
        val pageNow = page ?: return
        // Private shows go to the local sort before the OTHER and badSlug gates, and sortLocal
        // ignores OTHER itself.
        if (isPrivate) return sortLocal(sort, pageNow) // local re-sort, no net
        if (badSlug || sort == ShowSort.OTHER) return
        val active = chosen ?: pageNow.sort
        if (sort == active) return
        val req = showPageRequest(current, 1, null, sort) ?: return
        say("sort value=${sort.name}")
        // This is the order in force before this pick, restored if the fetch fails.
        val previous = chosen
        chosen = sort
        generation += 1 // an in flight page 1 or more from the old order drops as stale
        val forGeneration = generation
        // A load more from the old order drops on the generation check and would leave LOADING set
        // for good. Resetting lets load more run again.
        more = MoreState.IDLE
        val at = ticket
        net.execute {
            val leg = exchangeLeg(transport, req, "PAGE", nowMs) { say(it) }
            val body = leg.answer?.body
            val landed = if (leg.outcome == FetchOutcome.OK && body != null) {
                parseShowPage(body, origin)
            } else {
                null
            }
            main.execute {
                if (at != ticket) return@execute staleLanding()
                if (forGeneration != generation) return@execute
                if (landed != null) {
                    val landedAt = nowMs()
                    page = landed
                    extra = emptyList() // a fresh order begins with one page to follow
                    resolvedAt.clear()
                    landed.episodes.forEach { resolvedAt[it.id] = landedAt }
                    reachPage = landed.page
                    reachNext = landed.hasNext
                } else {
                    // the active control keeps pointing at the rendered order
                    chosen = previous
                }
                rebuild()
            }
        }
    }

    /** Plays the tapped episode as a queue of one. */
    fun play(from: ShowPlayFrom, episode: CatalogEpisode, player: (List<PlayableItem>, Int) -> Unit) {
        val show = page?.show ?: return
        // Rows from the cache have no resolvedAt entry, so they take the cache time. Only when
        // nothing is held does the tap time stand in.
        val at = resolvedAt[episode.id] ?: held?.storedAtMs ?: nowMs()
        val item = episodePlayable(show.podcast, episode, at) ?: return
        say("play from=${from.name}")
        player(listOf(item), 0)
    }

    /** The playable for one episode, for adding it to the queue. */
    fun queueItem(episode: CatalogEpisode): PlayableItem? {
        val show = page?.show ?: return null
        val at = resolvedAt[episode.id] ?: held?.storedAtMs ?: nowMs()
        return episodePlayable(show.podcast, episode, at)
    }

    /** Plays the head of the rendered list. */
    fun playHero(player: (List<PlayableItem>, Int) -> Unit) {
        ui.episodes.firstOrNull()?.let { play(ShowPlayFrom.HERO, it, player) }
    }

    /**
     * A row taps to its detail when the slug can be named: catalog only
     * (pf- belongs to the private show) and a page that has resolved.
     */
    fun canOpen(episode: CatalogEpisode): Boolean =
        !isPrivate && isCatalogSlug(episode.slug) && page != null

    /** Push the episode detail; the nav bar's back returns here. */
    fun openEpisode(episode: CatalogEpisode, push: (Screen) -> Unit) {
        val show = page?.show ?: return
        if (isPrivate || !isCatalogSlug(episode.slug)) return
        push(Screen.Episode(show.podcast.slug, episode.slug))
    }

    // private shows: a local read, never the network
    private fun readPersonal(at: Int, target: String) {
        // With no reader the read lands null and the show counts as missing.
        val reader = personal
        io.execute {
            val loaded = reader?.invoke(target)
            main.execute {
                if (at != ticket) return@execute staleLanding()
                read = true
                inFlight = false
                if (loaded != null) {
                    missing = false
                    // the private page is the whole list: nothing to load more
                    reachPage = 1
                    reachNext = false
                    more = MoreState.IDLE
                    // a sort already picked outranks the stored order
                    sortLocal(chosen ?: loaded.sort, loaded, force = true)
                } else {
                    // no private page: not found, not an error to retry into
                    missing = true
                    page = null
                    rebuild()
                }
                say("read leg=pf rows=${loaded?.episodes?.size ?: 0}")
            }
        }
    }

    /** Re-orders the rows already in hand, without the network. */
    private fun sortLocal(sort: ShowSort, current: ShowPage, force: Boolean = false) {
        if (sort == ShowSort.OTHER) {
            // a forced read with no known order keeps the rows as stored
            if (force) {
                page = current
                rebuild()
            }
            return
        }
        val active = chosen ?: current.sort
        if (!force && sort == active) return
        chosen = sort
        val rows = current.episodes
        val ordered = when (sort) {
            // Ties on publish time fall back to id, so equal timestamps keep a fixed order.
            ShowSort.OLDEST -> rows.sortedWith(
                compareBy<CatalogEpisode> { it.publishedAt }.thenBy { it.id },
            )
            // A missing season sorts as 0, ahead of numbered seasons. A missing number sorts last
            // within its season, and publish time breaks ties.
            ShowSort.SERIES -> rows.sortedWith(
                compareBy<CatalogEpisode> { it.season ?: 0 }
                    .thenBy { it.number ?: Int.MAX_VALUE }
                    .thenBy { it.publishedAt },
            )
            // newest, and other should it ever reach here
            else -> rows.sortedWith(
                compareByDescending<CatalogEpisode> { it.publishedAt }.thenBy { it.id },
            )
        }
        page = current.copy(episodes = ordered, sort = sort)
        // Bumping generation drops any landing still tied to the order just replaced.
        generation += 1
        rebuild()
    }

    private fun staleLanding() =
        say("view leg=PAGE rows=${ui.episodes.size} page=$reachPage hasNext=$reachNext playable=${if (ui.playable != null) 1 else 0} state=${ui.state.name} stale=true")

    private fun ensure(at: Int, target: String) {
        // At most one page 1 leg runs at a time. A second call while one runs does nothing,
        // including on reconnect.
        if (inFlight) return
        inFlight = true
        // The cache is read once per open, and later calls go straight to revalidation.
        if (read) return revalidate(at, target)
        io.execute {
            val cached = cache.read(showKey(target))
            val cachedPage = cached?.let { parseShowPage(it.body, origin) }
            main.execute {
                if (at != ticket) return@execute staleLanding()
                read = true
                val source = if (cached != null && cachedPage != null) "CACHE" else "NONE"
                // This is whole seconds, clamped at zero when the stored time is ahead of the
                // clock. A copy 2,500 ms old logs 2, and one stored 3,000 ms in the future logs 0.
                val ageS = if (cached != null) ((nowMs() - cached.storedAtMs) / 1000).coerceAtLeast(0) else 0
                say("read leg=PAGE source=$source ageS=${if (source == "CACHE") ageS else 0}")
                if (cached != null && cachedPage != null) adopt(cached, cachedPage)
                revalidate(at, target)
            }
        }
    }

    // a sort picked on screen keeps its rows over the stored order
    private fun adopt(stored: StoredScreen, cachedPage: ShowPage?) {
        held = stored
        // After a sort pick, a revalidated page 1 in the stored order only replaces held (etag and
        // time) and leaves the rendered rows alone.
        if (chosen != null && page != null) {
            rebuild()
            return
        }
        page = cachedPage
        // Once load more has added rows, reachPage and reachNext belong to them, and a page 1
        // landing must not wind them back.
        if (cachedPage != null && extra.isEmpty()) {
            reachPage = cachedPage.page
            reachNext = cachedPage.hasNext
        }
        rebuild()
    }

    private fun revalidate(at: Int, target: String) {
        if (!needsRefresh(held, nowMs(), lastDownAt)) {
            inFlight = false
            rebuild()
            return
        }
        // Clearing inFlight here lets a later ensure try again. Without it every later call would
        // no-op.
        val req = showPageRequest(target, 1, held?.etag) ?: return run { inFlight = false }
        net.execute {
            val leg = exchangeLeg(transport, req, "PAGE", nowMs) { say(it) }
            val body = leg.answer?.body
            val landed = if (leg.outcome == FetchOutcome.OK && body != null) {
                parseShowPage(body, origin)
            } else {
                null
            }
            // an unreadable body counts as a failure: the last good page keeps rendering
            var outcome = leg.outcome
            if (outcome == FetchOutcome.OK && landed == null) outcome = FetchOutcome.DOWN
            // store the fresh body in the cache
            if (outcome == FetchOutcome.OK) io.execute {
                cache.put(showKey(target), leg.answer?.etag, body.orEmpty())
            }
            // No answer gives status 0, which DOWN treats as offline. Any real status reads as
            // refused.
            val status = leg.answer?.status ?: 0
            main.execute {
                if (at != ticket) return@execute staleLanding()
                finish(
                    target,
                    outcome,
                    status,
                    leg.answer?.etag,
                    body,
                    landed,
                )
            }
        }
    }

    private fun finish(
        target: String,
        outcome: FetchOutcome,
        status: Int,
        etag: String?,
        body: String?,
        landed: ShowPage?,
    ) {
        val now = nowMs()
        when (outcome) {
            FetchOutcome.OK -> {
                lastDownAt = null
                offline = false
                refused = false
                missing = false
                // On OK the body is never null, since landed needs it. The fresh copy is stamped
                // now.
                adopt(StoredScreen(etag, body ?: "", now), landed)
            }
            FetchOutcome.NOT_MODIFIED -> {
                lastDownAt = null
                offline = false
                refused = false
                // restamp the held copy and save it back
                held = held?.copy(storedAtMs = now)
                held?.let { pair -> io.execute { cache.put(showKey(target), pair.etag, pair.body) } }
            }
            FetchOutcome.DOWN -> {
                lastDownAt = now
                offline = status == 0
                refused = status != 0
            }
            FetchOutcome.REFUSED -> {
                lastDownAt = now
                // A 404 shows NOT_FOUND only while no page is held, because state() ranks a
                // rendered page above it.
                missing = status == 404
                offline = false
                refused = true
            }
        }
        // This is cleared on every outcome so the error states in state() can show and a later
        // ensure can run.
        inFlight = false
        rebuild()
    }

    /**
     * Progress states for the rendered rows, keyed by episode id.
     * Unplayed maps to absence: the card reads no marker.
     */
    fun refreshStates() {
        val store = progress ?: return
        val ids = ui.episodes.map { it.id }
        if (ids.isEmpty()) return
        // the catalog duration is the fallback for rows stored without one
        val runtimes = ui.episodes.associate { it.id to it.durationSeconds?.times(1000L) }
        statesFor = ids.toSet()
        val at = ticket
        io.execute {
            val rows = store.read(ids)
            val next = HashMap<String, EpisodeState>()
            for ((id, row) in rows) {
                // The stored duration wins, and the catalog one covers rows stored without it,
                // e.g. 1,800 s becomes 1,800,000 ms.
                val duration = row.input.durationMs ?: runtimes[id]
                val state = episodeState(row.input.positionMs, duration, row.input.completed)
                // Only played and in-progress states are kept, so an unplayed row has no entry.
                if (state != EpisodeState.Unplayed) next[id] = state
            }
            main.execute {
                // An unchanged map skips the rebuild and the recomposition it would cause.
                if (at == ticket && next != states) {
                    states = next
                    rebuild()
                }
            }
        }
    }

    /** Marks an episode played or unplayed, then refreshes the states. */
    fun markPlayed(episode: CatalogEpisode, played: Boolean) {
        val store = progress ?: return
        val podcastId = page?.show?.podcast?.id ?: return
        val duration = episode.durationSeconds?.times(1000L)
        val at = ticket
        io.execute {
            // The current row is read first so markInput can build on its stored input.
            val row = store.read(listOf(episode.id))[episode.id]
            val input = markInput(episode.id, podcastId, played, row?.input, duration)
            val result = store.mark(input)
            main.execute {
                say("episode mark played=$played result=${result.name}")
                // A mark that lands after the show changed does not refresh the states of the new
                // one.
                if (at == ticket) refreshStates()
            }
        }
    }

    /** Logs the row counts the list rendered. */
    fun logRows(shown: Int, unplayed: Int, inProgress: Int, played: Int, filter: ShowFilter) = say(
        "rows shown=$shown unplayed=$unplayed inProgress=$inProgress played=$played filter=${filter.name}",
    )

    private fun state(): ShowState = when {
        // Any page in hand wins, so a failed refresh never replaces rendered rows with an error.
        page != null -> ShowState.OK
        badSlug || missing -> ShowState.NOT_FOUND
        // Error states show only once the cache was read and no leg is running. Read with neither
        // flag set stays LOADING.
        read && !inFlight -> when {
            offline -> ShowState.OFFLINE
            refused -> ShowState.UNAVAILABLE
            else -> ShowState.LOADING
        }
        else -> ShowState.LOADING
    }

    private fun rebuild() {
        val pageNow = page
        val state = state()
        if (pageNow == null) {
            ui = ShowUi(state)
        } else {
            // load more can repeat rows already shown: dedupe by id
            val all = (pageNow.episodes + extra).distinctBy { it.id }
            ui = ShowUi(
                state,
                pageNow,
                all,
                showSections(pageNow.copy(page = reachPage, hasNext = reachNext), extra),
                // the list rows come from every loaded row, not page 1 alone
                showListRows(pageNow.sort, all),
                all.firstOrNull()?.let { episodePlayable(pageNow.show.podcast, it, held?.storedAtMs ?: nowMs()) },
                more,
                states,
            )
            // the visible ids changed: reconcile their progress states
            if (progress != null && all.map { e -> e.id }.toHashSet() != statesFor) refreshStates()
        }
        say(
            "view leg=PAGE rows=${ui.episodes.size} page=$reachPage hasNext=$reachNext playable=${if (ui.playable != null) 1 else 0} state=${state.name} stale=false sort=${pageNow?.sort?.name ?: ShowSort.OTHER.name}",
        )
    }

    private companion object {
        /** private show slugs opt out of the catalog gate, never into it */
        const val PRIVATE_SLUG_PREFIX = "pf-"
    }
}
