/*
 * Loads one podcast episode for display by first reading a cached page on the io executor, then
 * revalidating it on the net executor, and applying every result on the main executor. Each open
 * or close bumps a ticket, and callbacks started under an older ticket are logged as stale and
 * dropped. The record and the read, inFlight, offline, refused, missing and badSlug flags decide
 * the ShowState. After each change, rebuild folds them into one EpisodeUi held in Compose state.
 * Callers can substitute a page (pageOverride), transform parsed records (recordFilter) or observe
 * adopted ones (onRecord).
 */
package com.talsatix.app.show

import androidx.compose.runtime.mutableStateOf
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.Notes
import com.talsatix.shared.catalog.episodePath
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.catalog.needsRefresh
import com.talsatix.shared.catalog.parseNotes
import com.talsatix.shared.library.shareUrlAt
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.siteUrl
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.show.episodeKey
import com.talsatix.shared.show.episodePageRequest
import com.talsatix.shared.show.parseEpisodePage
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

class EpisodeController(
    private val cache: ScreenCache,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (tag: String, line: String) -> Unit,
    private val origin: String = "https://podcasts.example",
) {
    private val uiState = mutableStateOf(EpisodeUi())
    val ui: EpisodeUi get() = uiState.value
    private fun setUi(ui: EpisodeUi) {
        uiState.value = ui
    }

    private var podcastSlug: String? = null
    private var episodeSlug: String? = null
    /**
     * Generation counter: async work captures it at launch and is discarded if it differs on
     * return.
     */
    private var ticket = 0
    private var badSlug = false

    private var record: EpisodeRecord? = null
    /**
     * The record the current notes were parsed from, so rebuild reparses only when the record
     * differs by equals.
     */
    private var notesOf: EpisodeRecord? = null
    private var notes: Notes? = null

    private var read = false
    private var inFlight = false
    /**
     * Last stored page (etag, body, store time), used for conditional requests, freshness checks
     * and the playable timestamp.
     */
    private var held: StoredScreen? = null
    private var lastDownAt: Long? = null
    private var offline = false
    private var refused = false
    private var missing = false

    var onRecord: ((EpisodeRecord) -> Unit)? = null

    /**
     * Read from io and net threads inside parsePage.
     */
    @Volatile
    var recordFilter: ((EpisodeRecord) -> EpisodeRecord)? = null

    var pageOverride: ((podcast: String, episode: String) -> String?)? = null

    private fun say(line: String) = log("OcShow", line)

    fun open(podcast: String, episode: String) {
        // Reopening the same pair keeps all loaded state and starts no new load.
        if (podcast == podcastSlug && episode == episodeSlug) return
        ticket += 1
        podcastSlug = podcast
        episodeSlug = episode
        record = null
        read = false
        inFlight = false
        held = null
        lastDownAt = null
        offline = false
        refused = false
        missing = false
        // Invalid slugs skip loading entirely, and state() then reports NOT_FOUND.
        badSlug = !isCatalogSlug(podcast) || !isCatalogSlug(episode)

        rebuild()
        if (badSlug) return
        ensure(ticket, podcast, episode)
    }

    fun close() {
        // Pending callbacks become stale, but record and flags stay until the next open resets
        // them.
        ticket += 1
        podcastSlug = null
        episodeSlug = null
    }

    fun retry() {
        val p = podcastSlug ?: return
        val e = episodeSlug ?: return
        if (badSlug) return
        // missing is not cleared here, so a 404 keeps NOT_FOUND until an OK result or a new open.
        lastDownAt = null
        offline = false
        refused = false
        ensure(ticket, p, e)
        rebuild()
    }

    fun onReachability(reachability: Reachability) {
        val p = podcastSlug ?: return
        val e = episodeSlug ?: return
        // Only a transition report of ONLINE retries; the last failure time is dropped so
        // needsRefresh does not see it.
        if (reachability != Reachability.ONLINE || badSlug) return
        lastDownAt = null
        ensure(ticket, p, e)
    }

    fun play(player: (items: List<PlayableItem>, startIndex: Int) -> Unit) {
        val item = ui.playable ?: return
        say("play from=EPISODE")
        player(listOf(item), 0)
    }

    fun queueItem(): PlayableItem? = ui.playable

    fun logNotes(n: Notes) =
        say("episode notes blocks=${n.blocks.size} links=${n.links.size} times=${n.timeCount}")
    fun logTimeTap(seconds: Long, playing: Boolean) =
        say("episode time tap seconds=$seconds playing=$playing")
    fun logShare() = say("episode share")

    /** The site address of [record]'s episode; from [atMs] on (whole seconds) when given. */
    fun shareUrl(record: EpisodeRecord, atMs: Long?): String {
        val url = siteUrl(episodePath(record.podcast.slug, record.episode.slug), null)
        return if (atMs == null) url else shareUrlAt(url, atMs)
    }

    fun openShow(push: (Screen) -> Unit) {
        record?.podcast?.slug?.let { slug ->
            if (isCatalogSlug(slug)) push(Screen.Show(slug))
        }
    }
    fun openRecommendation(show: CatalogPodcast, push: (Screen) -> Unit) {
        if (isCatalogSlug(show.slug)) push(Screen.Show(show.slug))
    }

    private fun stale() {
        say("view leg=EPISODE rows=${if (record != null) 1 else 0} page=1 hasNext=false playable=${if (ui.playable != null) 1 else 0} state=${ui.state.name} stale=true")
    }

    private fun ensure(t: Int, p: String, e: String) {
        // Only one load chain runs at a time; revalidate's early exits and finish clear the flag.
        if (inFlight) return
        inFlight = true
        // After the first cache read, later calls go straight to the network check.
        if (read) {
            revalidate(t, p, e)
            return
        }
        io.execute {
            val stored = cache.read(episodeKey(p, e))
            val parsed = stored?.body?.let(::parsePage)
            main.execute {
                if (t != ticket) {
                    stale(); return@execute
                }
                read = true
                val usable = stored != null && parsed != null
                // Example: stored at 10_000 ms, now 12_500 ms gives 2 s; a clock that went
                // backwards gives 0.
                val age = if (stored == null) 0L
                else ((nowMs() - stored.storedAtMs) / 1000).coerceAtLeast(0)
                say("read leg=EPISODE source=${if (usable) "CACHE" else "NONE"} ageS=${if (usable) age else 0}")
                // usable implies stored is non-null.
                if (usable) adopt(stored!!, parsed)
                // Runs even after a cache hit, so cached content shows first and the network may
                // replace it.
                revalidate(t, p, e)
            }
        }
    }

    private fun adopt(stored: StoredScreen, parsed: EpisodeRecord?) {
        held = stored
        record = parsed
        parsed?.let { onRecord?.invoke(it) }
        rebuild()
    }

    private fun parsePage(body: String): EpisodeRecord? {
        val parsed = parseEpisodePage(body, origin) ?: return null
        // The filter's result replaces the parsed record; the elvis only applies when no filter is
        // set.
        return recordFilter?.invoke(parsed) ?: parsed
    }

    private fun revalidate(t: Int, p: String, e: String) {
        val canned = pageOverride?.invoke(p, e)
        val cannedRecord = canned?.let { parsePage(it) }
        // An override that parses acts as an OK 200 with no etag and skips the network; one that
        // fails to parse falls through to a normal fetch.
        if (canned != null && cannedRecord != null) {
            finish(p, e, FetchOutcome.OK, 200, null, canned, cannedRecord)
            return
        }
        // Fresh enough: no fetch, but the UI is rebuilt so LOADING gives way to the real state.
        if (!needsRefresh(held, nowMs(), lastDownAt)) {
            inFlight = false
            rebuild()
            return
        }
        val request = episodePageRequest(p, e, held?.etag)
        if (request == null) {
            // No request could be built, so the flag is cleared without a rebuild and the UI keeps
            // its current state.
            inFlight = false
            return
        }
        net.execute {
            val first = exchangeLeg(transport, request, "EPISODE", nowMs) { say(it) }
            val body = first.answer?.body
            val parsed = if (first.outcome == FetchOutcome.OK && body != null) parsePage(body) else null
            var outcome = first.outcome
            // A 200 whose body does not parse counts as down and is never cached.
            if (outcome == FetchOutcome.OK && parsed == null) outcome = FetchOutcome.DOWN
            if (outcome == FetchOutcome.OK) {
                // The cache write is fire-and-forget and happens even if the ticket has since
                // changed.
                io.execute { cache.put(episodeKey(p, e), first.answer?.etag, body.orEmpty()) }
            }
            main.execute {
                if (t != ticket) {
                    stale(); return@execute
                }
                // Status 0 means no answer arrived, which finish reads as offline.
                finish(p, e, outcome, first.answer?.status ?: 0, first.answer?.etag, body, parsed)
            }
        }
    }

    private fun finish(
        p: String, e: String, outcome: FetchOutcome, status: Int,
        etag: String?, body: String?, parsed: EpisodeRecord?,
    ) {
        val now = nowMs()
        when (outcome) {
            FetchOutcome.OK -> {
                lastDownAt = null; offline = false; refused = false; missing = false
                adopt(StoredScreen(etag, body.orEmpty(), now), parsed)
            }
            FetchOutcome.NOT_MODIFIED -> {
                lastDownAt = null; offline = false; refused = false
                // 304 restarts the page's age and rewrites the same etag and body; with nothing
                // held, nothing is written.
                held = held?.copy(storedAtMs = now)
                held?.let { kept ->
                    io.execute { cache.put(episodeKey(p, e), kept.etag, kept.body) }
                }
            }
            FetchOutcome.DOWN -> {
                // Example: status 0 sets offline, while a 503 sets refused, which shows as
                // UNAVAILABLE.
                lastDownAt = now; offline = status == 0; refused = status != 0
            }
            FetchOutcome.REFUSED -> {
                // A 404 sets missing, which shows NOT_FOUND; any other refusal, such as 403, shows
                // UNAVAILABLE.
                lastDownAt = now; offline = false; missing = status == 404; refused = true
            }
        }
        inFlight = false
        rebuild()
    }

    /**
     * Checked in order, so a held record shows OK even after a later failure.
     */
    private fun state(): ShowState = when {
        record != null -> ShowState.OK
        badSlug || missing -> ShowState.NOT_FOUND
        !read || inFlight -> ShowState.LOADING
        offline -> ShowState.OFFLINE
        refused -> ShowState.UNAVAILABLE
        else -> ShowState.LOADING
    }

    private fun rebuild() {
        val r = record
        val st = state()
        // Timestamped with the page's store time, falling back to now only when nothing is held.
        val playable = r?.let { episodePlayable(it.podcast, it.episode, held?.storedAtMs ?: nowMs()) }
        if (r != notesOf) {
            notesOf = r
            // HTML description is preferred; notes with no blocks become null.
            notes = r?.let {
                (it.descriptionHtml ?: it.description)
                    ?.let { text -> parseNotes(text, durationSeconds = it.episode.durationSeconds) }
                    ?.takeIf { n -> n.blocks.isNotEmpty() }
            }
        }
        setUi(EpisodeUi(st, r, playable, notes))
        say("view leg=EPISODE rows=${if (r != null) 1 else 0} page=1 hasNext=false playable=${if (playable != null) 1 else 0} state=${st.name} stale=false recs=${r?.recommendations?.size ?: 0}")
    }
}
