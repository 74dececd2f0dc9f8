/*
 * Runs the surf feed: enter or setWave resets the session and loads cached pages on io, fetch asks
 * the network on net, and feedDone splices the answer back in on main. settle lands on one page,
 * starts its playback (directly, or after a book lookup), arms the SurfAdvance countdown and the
 * SurfWarm prewarm of the next page, and may ask for more pages. feedTicket, bookTicket and open
 * let answers from background executors be dropped once a reset, a pick or leave has happened in
 * between. Playback state, visibility, car scanning and keep calls feed both machines, and
 * refreshAdvance turns the advance view into the SurfAdvanceUi inside the published ui.
 */
package com.talsatix.app.surf

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.HomeSettings
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.home.exchangeLeg
import com.talsatix.app.taste.SignalSender
import com.talsatix.app.taste.TasteRepository
import com.talsatix.shared.catalog.CatalogLeg
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.PlayAction
import com.talsatix.shared.catalog.SpliceMode
import com.talsatix.shared.catalog.SurfLists
import com.talsatix.shared.catalog.SurfPage
import com.talsatix.shared.catalog.SurfState
import com.talsatix.shared.catalog.bookPageRequest
import com.talsatix.shared.catalog.bookStartIndex
import com.talsatix.shared.catalog.chapterPlayables
import com.talsatix.shared.catalog.liveShown
import com.talsatix.shared.catalog.needsRefresh
import com.talsatix.shared.catalog.parseBookPage
import com.talsatix.shared.catalog.parseSurfCards
import com.talsatix.shared.catalog.screenKey
import com.talsatix.shared.catalog.spliceFeed
import com.talsatix.shared.catalog.stationSurfPage
import com.talsatix.shared.catalog.surfEntryWaits
import com.talsatix.shared.catalog.surfFirstPages
import com.talsatix.shared.catalog.surfLists
import com.talsatix.shared.catalog.surfNeedsMore
import com.talsatix.shared.catalog.surfRequest
import com.talsatix.shared.catalog.toggleLike
import com.talsatix.shared.catalog.toggleNope
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.surf.AdvanceKind
import com.talsatix.shared.surf.AdvancePhase
import com.talsatix.shared.surf.HoldReason
import com.talsatix.shared.surf.SurfAdvance
import com.talsatix.shared.surf.SurfWarm
import com.talsatix.shared.surf.WarmRelease
import com.talsatix.shared.surf.WarmSkip
import com.talsatix.shared.surf.WarmStep
import com.talsatix.shared.surf.WarmTarget
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.taste.PickKind
import com.talsatix.shared.taste.picksLeft
import com.talsatix.shared.taste.tasteSeeds
import java.util.concurrent.Executor

private const val TAG = "OcSurf"

/** Settings key for the auto-advance toggle. */
private const val AUTO_KEY = "surf.auto.v1"

/**
 * Drives the surf feed: its pages, likes and nopes, warming of the next item and auto-advance.
 */
class SurfController(
    private val cache: ScreenCache,
    private val settings: HomeSettings,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val tastes: TasteRepository,
    private val signals: SignalSender,
    private val clock: StoreClock,
    private val online: () -> Boolean,
    private val memory: SurfMemoryStore,
    private val origin: String = "https://radio.example",
    private val account: () -> AccountId = { AccountId.DEVICE },
    private val warmGate: () -> WarmSkip = { WarmSkip.OFF },
) {
    // Compose state read by the surf screen; it is replaced only by publish, which rebuilds it
    // whole, and by refreshAdvance, which swaps just its advance part.
    var ui by mutableStateOf(SurfUi())
        private set

    // Replaced by copy and never changed in place, so fetch can hand a snapshot to the background
    // without it shifting underneath.
    private var feed: SurfState = SurfState(wave = "", media = MediaFilter.ALL, pages = emptyList())
    // True between enter and leave; main-thread callbacks from io and net check it, or a ticket,
    // before touching state.
    private var open = false
    // Bumped on each reset and published in SurfUi, so the screen can tell a new feed from an
    // update to the same one.
    private var epoch = 0
    // A fetch carries the value it started with, and feedDone drops the answer if the two differ.
    // Example: a pick while a fetch with ticket 3 is in flight makes it 4, so that answer is
    // discarded.
    private var feedTicket = 0
    // Bumped on every settle, reset and leave, so a slow book lookup for a page already left is
    // never played.
    private var bookTicket = 0
    // Null until the first settle after a reset; feedDone uses that to choose between settle(0)
    // and splicing around the settled page.
    private var settledId: String? = null
    // Seed pages held back when the cached pages cannot open the feed; only the first REPLACE
    // answer that lands while nothing is settled consumes them.
    private var pendingSeed: List<SurfPage>? = null
    private var settledIndex = 0
    // Taken at settle; pick turns the gap to now into dwell seconds.
    private var settledAtMs = 0L
    // Cleared by leave, so a late playNow from a book lookup hands nothing to the player.
    private var player: ((List<PlayableItem>, Int) -> Unit)? = null
    // Rebuilt in enter with the session's warning length and current shown/car flags.
    private var advance = SurfAdvance(clock)
    private var warningMs = 5000L
    // True until the stored setting arrives; only a stored "0" turns it off.
    private var auto = true
    private var shown = true
    // Ids of the items handed to the player for the settled page; startPage clears them and
    // playNow fills them, so NowState from any other source does not drive the countdown or the
    // warm.
    private var pageIds: Set<String> = emptySet()
    private var lastNow: NowState? = null
    // The page an advance is heading to, or -1.
    private var pendingTo = -1
    // Set by a nope that moves on at once; the next settle runs the REPLACE fetch that the pick
    // skipped.
    private var replaceAfterSettle = false
    // Set by a nope on the last page; feedDone moves once fresh pages arrive and clears it on a
    // failed answer.
    private var moveAfterFeed = false
    // Incremented on every published move, so two moves between the same indices still read as
    // different states.
    private var moveSeq = 0
    private var moveFrom = -1
    // A value of -1 means no move is waiting for the pager; advanceDone and leave reset it.
    private var moveTo = -1
    // These three make refreshAdvance log each hold reason, warning and end once per page;
    // startPage resets them.
    private var lastHold: HoldReason? = null
    private var countdownLogged = false
    private var endLogged = false
    // Last published advance state; refreshAdvance compares against it so ui is only rewritten on
    // a real change.
    private var advanceUi = SurfAdvanceUi()
    private var warm = SurfWarm(clock)
    // NONE outside a session; enter installs the caller's target and leave puts NONE back.
    private var warmTarget: WarmTarget = WarmTarget.NONE
    private var carOn = false

    /** The item the next page would play, or null when it has none to play directly. */
    private fun nextWarmItem(): PlayableItem? {
        // indexOfFirst gives -1 when settledId is not in the pages, so next becomes 0 and the
        // first page is looked at. Example: settled at index 2 means page 3 is the candidate.
        val next = feed.pages.indexOfFirst { it.id == settledId } + 1
        // Only PlayAction.Now pages carry their items up front; a book page needs a network lookup
        // first, so it yields null.
        val play = (feed.pages.getOrNull(next)?.play as? PlayAction.Now) ?: return null
        // A start index outside the item list also yields null.
        return play.items.getOrNull(play.start)
    }

    private fun dropWarm(reason: WarmRelease) {
        // When the machine has nothing to drop it returns null, and the target is neither released
        // nor logged.
        warm.drop(reason) ?: return
        warmTarget.release()
        log("OcSurf", "warm release reason=${reason.name} index=$settledIndex")
    }

    /** Asks the warm machine what to do about the next page and carries it out. */
    private fun runWarm() {
        // After leave no warming is started or released here.
        if (!open) return
        // The machine is told the current candidate first, so the step it returns reflects the
        // latest next page.
        warm.next(nextWarmItem())
        val next = settledIndex + 1
        when (val step = warm.step(warmGate)) {
            is WarmStep.Warm ->
                if (warmTarget.warm(step.item)) {
                    val live = step.item.kind.isLive
                    val kind = if (live) "radio" else "podcast-episode"
                    log("OcSurf", "warm index=$next kind=$kind live=$live")
                } else {
                    // The target would not take it.
                    warm.refused()
                    log("OcSurf", "warm refused index=$next")
                }
            is WarmStep.Release -> {
                warmTarget.release()
                log("OcSurf", "warm release reason=${step.reason.name} index=$settledIndex")
            }
            is WarmStep.Skip -> log("OcSurf", "warm skip reason=${step.reason.name} index=$next")
            null -> Unit
        }
    }

    // Starts a session. The stored auto flag is read on io and applied later on main, so reset may
    // already have settled a page with auto on; that callback then re-applies setEnabled and
    // refreshes the countdown.
    fun enter(
        media: MediaFilter,
        wave: String,
        seed: List<SurfPage>,
        warningMs: Long = 5000L,
        warmTarget: WarmTarget = WarmTarget.NONE,
        play: (List<PlayableItem>, Int) -> Unit,
    ) {
        player = play
        open = true
        this.warmTarget = warmTarget
        // Fresh machines each entry, so no timing or warm state carries over from an earlier
        // session.
        warm = SurfWarm(clock).also { it.shown(shown) }
        this.warningMs = warningMs
        // The countdown stays hidden while a car scan is on, whatever the screen's own visibility.
        advance = SurfAdvance(clock, warningMs).also { it.shown(shown && !carOn) }
        auto = true
        pendingTo = -1
        moveFrom = -1
        moveTo = -1
        io.execute {
            val stored = settings.get(AUTO_KEY)
            main.execute {
                // If leave came before the disk read landed, the stored value is ignored.
                if (!open) return@execute
                // Anything but "0", including no stored value, means on; the log names STORED only
                // for an exact "1" or "0".
                auto = stored != "0"
                advance.setEnabled(auto)
                log("OcSurf", "auto on=$auto source=${if (stored == "1" || stored == "0") "STORED" else "DEFAULT"}")
                refreshAdvance()
            }
        }
        reset(media, wave, seed)
    }

    // Ignored when closed or when the wave is unchanged; the media filter is kept.
    fun setWave(wave: String, seed: List<SurfPage>) {
        if (!open || wave == feed.wave) return
        reset(feed.media, wave, seed)
    }

    private fun reset(media: MediaFilter, wave: String, seed: List<SurfPage>) {
        // Bumping both tickets and the epoch drops every fetch and book answer still in flight for
        // the previous feed.
        dropWarm(WarmRelease.RESET)
        feedTicket++
        bookTicket++
        epoch++
        pendingSeed = null
        settledId = null
        settledIndex = 0
        pendingTo = -1
        replaceAfterSettle = false
        moveAfterFeed = false
        feed = SurfState(wave = wave, media = media, pages = emptyList())
        val ticket = feedTicket
        // Only ALL and RADIO go through cache and network; any other filter shows the seed as it
        // is and settles at once without a fetch.
        val streams = media == MediaFilter.ALL || media == MediaFilter.RADIO
        publish(loading = true)
        if (!streams) {
            feed = feed.copy(pages = seed)
            publish(loading = false)
            settle(0)
            return
        }
        io.execute {
            val stored = cache.read(screenKey(CatalogLeg.SURF, wave))
            // The lists are built with an empty feed, liked and nope set only to get the skip list
            // used when parsing the cached body, capped at 12 cards.
            val castNow = memory.current.surfLists(
                tastes.current,
                emptyList(),
                emptyList(),
                emptyList(),
                nowMs(),
            )
            val cached =
                stored?.let { screen ->
                    parseSurfCards(screen.body, origin, castNow.skip, 12).mapNotNull { it.stationSurfPage() }
                } ?: emptyList()
            // Any live shown entry in memory, or any taste seed, genre or artist, forces a fresh
            // fetch even when the cache is not stale.
            val replayed = memory.current.liveShown(nowMs()).isNotEmpty()
            val seeds = tastes.current.tasteSeeds()
            val tasted = seeds.seeds.isNotEmpty() || seeds.genres.isNotEmpty() || seeds.artists.isNotEmpty()
            main.execute {
                // A reset since this read started makes its result obsolete.
                if (ticket != feedTicket) return@execute
                // When the cached pages can't open the feed, the seed waits for the first answer.
                val gated = surfEntryWaits(cached)
                pendingSeed = if (gated) seed else null
                // Not gated: the first pages combine the cached ones with the seed at once.
                val settleAt = if (gated) emptyList() else surfFirstPages(cached, emptyList(), seed).pages
                feed = feed.copy(pages = settleAt)
                val stale = gated || tasted || replayed || needsRefresh(stored, nowMs(), null)
                // The spinner shows only when there is nothing to show and a fetch will follow.
                publish(loading = settleAt.isEmpty() && stale)
                feed = feed.copy(loading = stale)
                // settle(0) does nothing when the page list is empty, as it is while gated.
                settle(0)
                // Only this entry fetch asks for 12 and writes the answer to the cache.
                if (stale) fetch(SpliceMode.REPLACE, 12, ticket, cacheIt = true)
            }
        }
    }

    /** Land on page [index]: remember it and start what it plays. */
    fun settle(index: Int) {
        // An index out of range is ignored; so is landing again on the settled page, so repeated
        // pager reports do not restart playback.
        val page = feed.pages.getOrNull(index) ?: return
        if (page.id == settledId) return
        settledId = page.id
        settledIndex = index
        settledAtMs = nowMs()
        // Drops any book lookup still running for the page being left.
        bookTicket++
        log("OcSurf", "page index=$index total=${feed.pages.size} kind=${page.kind()}")
        // Only station pages are recorded as shown in the surf memory.
        page.stationId?.let(memory::shown)
        // startPage clears pageIds and playNow fills them, so this call has to come before
        // playback starts.
        startPage(index, page)
        when (val play = page.play) {
            is PlayAction.Now -> playNow(play.items, play.start)
            is PlayAction.Book -> playBook(play.slug, page.id, bookTicket)
        }
        // The REPLACE fetch a nope put off runs here, once the move it made has landed.
        if (replaceAfterSettle) {
            replaceAfterSettle = false
            fetch(SpliceMode.REPLACE, 8, feedTicket, cacheIt = false)
        }
        afterChange()
        // Runs last, so the warm machine sees the new settled index and next page.
        runWarm()
    }

    /** A page answers: its countdown begins from that page's own budget and clock. */
    private fun startPage(index: Int, page: SurfPage) {
        // Any id that is neither radio nor podcast episode counts as a book.
        val kind = when (page.kind()) {
            "radio" -> AdvanceKind.RADIO
            "podcast-episode" -> AdvanceKind.PODCAST
            else -> AdvanceKind.BOOK
        }
        // The warm window is the countdown budget plus 10 s; for example, a kind budget of 20 000
        // ms with a 5 000 ms warning gives 30 000 ms.
        warm.page((maxOf(kind.budgetMs, warningMs)) + 10_000L)
        // hasNext is false on the last page; held is true only when this page is the one an
        // advance or car move was heading to.
        advance.page(index, kind, hasNext = index < feed.pages.size - 1, held = index == pendingTo)
        pendingTo = -1
        pageIds = emptySet()
        lastHold = null
        countdownLogged = false
        endLogged = false
        if (auto) {
            val budget = maxOf(kind.budgetMs, warningMs)
            log("OcSurf", "timer index=$index kind=${page.kind()} budget=$budget warn=$warningMs")
        }
        // Re-reads the last NowState against the now empty pageIds, so the previous page's
        // playback stops counting.
        feedPlayback()
        refreshAdvance()
    }

    private fun SurfPage.kind(): String =
        when {
            // Example: an id beginning "radio:" gives "radio"; one with neither prefix gives
            // "audiobook".
            id.startsWith("radio:") -> "radio"
            id.startsWith("podcast-episode:") -> "podcast-episode"
            else -> "audiobook"
        }

    /** Hands [items] to the player, starting at [start]. */
    private fun playNow(items: List<PlayableItem>, start: Int) {
        log(
            "OcHome",
            "play kind=${items.getOrNull(start)?.kind?.name ?: "NONE"} " +
                "items=${items.size} start=$start from=SURF",
        )
        // Ids are set before the player is invoked, so the first NowState for them is already
        // recognised by ownsNow.
        pageIds = items.map { it.id }.toSet()
        warm.current(pageIds)
        player?.invoke(items, start)
        feedPlayback()
    }

    private fun playBook(slug: String, pageId: String, ticket: Int) {
        // Network on net, saved position on io, then main; a non-OK outcome, empty body or failed
        // parse ends the lookup with nothing played.
        net.execute {
            val request = bookPageRequest(slug)
            val result = exchangeLeg(transport, request, "BOOK", nowMs) { log("OcCatalog", it) }
            val book = result.answer
                ?.body
                ?.takeIf { result.outcome == FetchOutcome.OK }
                ?.let { parseBookPage(it, origin) }
                ?: return@execute
            io.execute {
                val position = settings.bookPosition(book.id)
                main.execute {
                    // Another settle since the lookup began, or a different settled page, makes
                    // this book stale.
                    if (ticket != bookTicket || pageId != settledId) return@execute
                    val items = chapterPlayables(book, nowMs())
                    val start = book.bookStartIndex(position)
                    // The book plays only when it has chapters and the start drawn from the saved
                    // position lies among them.
                    if (items.isNotEmpty() && start in items.indices) playNow(items, start)
                }
            }
        }
    }

    fun like() = pick(PickKind.LIKE, SurfState::toggleLike)

    fun notForMe() = pick(PickKind.NOPE, SurfState::toggleNope)

    private fun pick(kind: PickKind, toggle: (SurfState, String) -> SurfState) {
        // Only the settled page can be picked, and only if it is a station.
        val page = feed.pages.getOrNull(settledIndex) ?: return
        val stationId = page.stationId ?: return
        feed = toggle(feed, stationId)
        // The toggle may turn the mark off; in that case no taste pick, keep or signal is sent.
        val on = (if (kind == PickKind.LIKE) feed.liked else feed.nope).contains(stationId)
        if (on) {
            tastes.pick(kind, stationId, page.genre)
            if (kind == PickKind.LIKE) keep("LIKE") // a tapped heart takes the listen too
            // Whole seconds on the page, clamped to 0..86 400; for example, settling 12 500 ms ago
            // gives 12.
            val dwell = ((nowMs() - settledAtMs) / 1000).coerceIn(0L, 86_400L).toInt()
            if (kind == PickKind.LIKE) {
                signals.like(stationId, page.imp, dwell)
            } else {
                signals.nope(stationId, page.imp, dwell)
            }
        }
        if (kind == PickKind.NOPE) {
            // Only nopes are mirrored in surf memory, both when set and when cleared.
            if (on) memory.nope(stationId) else memory.unnope(stationId)
        }
        // Any fetch in flight was built from the old liked and nope lists, so its answer is
        // dropped.
        feedTicket++
        feed = feed.copy(loading = false, exhausted = false)
        publish(loading = false)
        if (kind == PickKind.NOPE && on) {
            // A nope that was just set moves on when a next page exists; otherwise the move waits
            // for the next feed answer.
            if (settledIndex + 1 < feed.pages.size) {
                // Move to the next page now; the feed is replaced once it settles.
                replaceAfterSettle = true
                startMove(settledIndex + 1, "NOPE")
                return
            }
            moveAfterFeed = true
        }
        // Reached for every pick except a nope that moved on; that case fetches after its settle
        // instead.
        fetch(SpliceMode.REPLACE, 8, feedTicket, cacheIt = false)
    }

    // Only publishes the move; the pager carries it out, then settles the page and reports back
    // through advanceDone.
    private fun startMove(to: Int, reason: String) {
        val fromIndex = settledIndex
        log("OcSurf", "advance from=$fromIndex to=$to reason=$reason")
        moveFrom = fromIndex
        moveTo = to
        moveSeq++
        refreshAdvance()
    }

    private fun afterChange() {
        // surfNeedsMore decides; the APPEND fetch of 8 runs under the current ticket, so a reset
        // drops it.
        if (surfNeedsMore(feed, settledId)) fetch(SpliceMode.APPEND, 8, feedTicket, cacheIt = false)
    }

    private fun fetch(mode: SpliceMode, limit: Int, ticket: Int, cacheIt: Boolean) {
        // Set before the snapshot, so the snapshot also reads as loading; the background reads
        // only the snapshot, never feed.
        feed = feed.copy(loading = true)
        val snapshot = feed
        val feedIds = snapshot.pages.mapNotNull { it.stationId }
        io.execute {
            val taste = tastes.current
            val seeds = taste.tasteSeeds()
            val asker = account()
            val now = nowMs()
            val lists = memory.current.surfLists(taste, feedIds, snapshot.liked, snapshot.nope, now)
            // The same lists with the last flag set, used only by the third ask stage.
            val revisit =
                memory.current.surfLists(taste, feedIds, snapshot.liked, snapshot.nope, now, true)
            val countryValue =
                if (snapshot.wave == "roots") (taste.wave?.country ?: "auto") else null
            val tasted = seeds.seeds.isNotEmpty() || seeds.genres.isNotEmpty() || seeds.artists.isNotEmpty()
            log(
                "OcSurf",
                "ask mode=${mode.name} stage=0 seeds=${seeds.seeds.size} genres=${seeds.genres.size} " +
                    "artists=${seeds.artists.size} country=${countryWord(countryValue)}",
            )
            log(
                "OcSurf",
                "lists exclude=${lists.exclude.size} nope=${lists.nope.size} " +
                    "shown=${memory.current.liveShown(now).size} auth=${asker != AccountId.DEVICE}",
            )
            // The vars below are touched only on the net thread and are copied into vals before
            // anything is posted to io or main.
            net.execute {
                var outcome = FetchOutcome.DOWN
                var etag: String? = null
                var body: String? = null
                var fresh: List<SurfPage> = emptyList()
                // The second form drops seeds, genres, artists and country.
                fun build(who: AccountId, withTaste: Boolean, l: SurfLists) =
                    if (withTaste) {
                        surfRequest(
                            snapshot.wave, limit, l.exclude, snapshot.liked, l.nope,
                            seeds = seeds.seeds, genres = seeds.genres, artists = seeds.artists,
                            country = countryValue, account = who,
                        )
                    } else {
                        surfRequest(
                            snapshot.wave, limit, l.exclude, snapshot.liked, l.nope,
                            account = who,
                        )
                    }
                // Each call overwrites outcome, etag, body and fresh, so a later stage replaces
                // the earlier stage's result.
                fun ask(withTaste: Boolean, l: SurfLists) {
                    var r = exchangeLeg(transport, build(asker, withTaste, l), "SURF", nowMs) { log("OcCatalog", it) }
                    // A refused request under a signed-in account is retried once as the device.
                    if (r.outcome == FetchOutcome.REFUSED && asker != AccountId.DEVICE) {
                        log("OcSurf", "ask refused auth=true retry=device")
                        r = exchangeLeg(transport, build(AccountId.DEVICE, withTaste, l), "SURF", nowMs) {
                            log("OcCatalog", it)
                        }
                    }
                    val result = r
                    outcome = result.outcome
                    etag = result.answer?.etag
                    // A body is kept only for an OK outcome; on any other outcome body is null and
                    // fresh is empty.
                    val text = result.answer?.body?.takeIf { result.outcome == FetchOutcome.OK }
                    body = text
                    fresh = text?.let { parseSurfCards(it, origin, l.skip, limit).mapNotNull { station -> station.stationSurfPage() } }
                        ?: emptyList()
                }
                ask(tasted, lists)
                // Nothing came back for the taste: ask once more without it.
                if (tasted && mode == SpliceMode.REPLACE && outcome == FetchOutcome.OK && fresh.isEmpty()) {
                    log("OcSurf", "ask mode=${mode.name} stage=1 seeds=0 genres=0 artists=0 country=NONE")
                    ask(false, lists)
                }
                // Still nothing: ask with the revisit lists.
                if (mode == SpliceMode.REPLACE && outcome == FetchOutcome.OK && fresh.isEmpty()) {
                    log("OcSurf", "ask mode=${mode.name} stage=2 revisit=true")
                    ask(false, revisit)
                }
                // Only a non-empty OK answer is cached, and only when the caller asked for
                // caching.
                val usable = body != null && fresh.isNotEmpty()
                val cachedBody = body
                val cachedEtag = etag
                val finalOutcome = outcome
                val finalFresh = fresh
                if (cacheIt && usable) {
                    io.execute { cache.put(screenKey(CatalogLeg.SURF, snapshot.wave), cachedEtag, cachedBody ?: "") }
                }
                // feedDone runs on main, where its ticket check decides whether the answer still
                // applies.
                main.execute { feedDone(ticket, mode, finalOutcome, finalFresh) }
            }
        }
    }

    // Used only in logs, so the country value itself is never written out.
    private fun countryWord(country: String?): String =
        when (country) {
            null -> "NONE"
            "auto" -> "AUTO"
            else -> "SET"
        }

    private fun feedDone(ticket: Int, mode: SpliceMode, outcome: FetchOutcome, fresh: List<SurfPage>) {
        // Drops answers made stale by a reset, a pick or leave.
        if (ticket != feedTicket || !open) return
        // A move waiting on fresh pages must not outlive a failed feed.
        if (outcome != FetchOutcome.OK) moveAfterFeed = false
        val before = feed.pages.size
        // A failed answer leaves the pages as they were.
        var pages = if (outcome == FetchOutcome.OK) spliceFeed(feed.pages, settledId, fresh, mode) else feed.pages
        // A held seed shapes the first pages once the first replace lands.
        pendingSeed?.let { spine ->
            if (mode == SpliceMode.REPLACE && settledId == null) {
                pendingSeed = null
                val settle = surfFirstPages(emptyList(), pages, spine)
                log("OcSurf", "first wave=${feed.wave} source=${settle.source.name}")
                pages = settle.pages
            }
        }
        // Count what the splice kept, not what the request returned.
        val added =
            if (mode == SpliceMode.APPEND) {
                pages.size - before
            } else {
                fresh.count { f -> pages.any { it.id == f.id } }
            }
        log("OcSurf", "feed mode=${mode.name} outcome=${outcome.name} added=$added")
        // Exhausted only when the server answered OK with nothing; a failure leaves it false, so
        // afterChange may ask again.
        feed = feed.copy(pages = pages, loading = false, exhausted = outcome == FetchOutcome.OK && fresh.isEmpty())
        publish(loading = false)
        if (settledId != null) {
            // The splice may have moved the settled page, so hasNext is recomputed from where it
            // now sits.
            val at = feed.pages.indexOfFirst { it.id == settledId }
            if (at >= 0) advance.hasNext(at < feed.pages.size - 1)
            refreshAdvance()
            // A nope on the last page moves once fresh pages have arrived.
            if (moveAfterFeed) {
                moveAfterFeed = false
                // The move goes only if the settled page is still present and a page now follows
                // it.
                if (at >= 0 && at + 1 < feed.pages.size) startMove(at + 1, "NOPE")
            }
            afterChange()
        } else {
            // Nothing settled yet: land on the first page, which does nothing if the list is still
            // empty.
            settle(0)
        }
    }

    /** Leaves the feed: answers still on their way are dropped. */
    fun leave() {
        // Calling it twice does nothing the second time.
        if (!open) return
        open = false
        // Both tickets move on, so any fetch or book answer still running is dropped when it
        // lands.
        feedTicket++
        bookTicket++
        pendingSeed = null
        replaceAfterSettle = false
        moveAfterFeed = false
        log("OcSurf", "leave index=$settledIndex")
        // Released before the target is reset, so the release reaches the target that was warmed.
        dropWarm(WarmRelease.LEAVE)
        warmTarget = WarmTarget.NONE
        player = null
        pendingTo = -1
        moveFrom = -1
        moveTo = -1
    }

    // ---- playback wiring ----------------------------------------------------------------------------

    fun onNow(now: NowState?) {
        // Kept even when the state is for something else, so a later playNow can re-check it
        // against new pageIds.
        lastNow = now
        feedPlayback()
        refreshAdvance()
        runWarm()
    }

    /** Whether [now] plays one of the current page's items. */
    fun ownsNow(now: NowState?): Boolean = now != null && now.mediaId in pageIds

    // The same check as ownsNow, for a bare media id.
    fun ownsId(mediaId: String): Boolean = mediaId in pageIds

    private fun feedPlayback() {
        // State for items outside the current page reads as nothing playing, nothing buffering and
        // no error.
        val n = lastNow?.takeIf { it.mediaId in pageIds }
        // Buffering does not count as playing for the warm machine.
        warm.playing(n?.playing == true && n.buffering != true)
        advance.playback(
            playing = n?.playing == true,
            buffering = n?.buffering == true,
            error = n?.error == true,
            ended = n?.ended == true,
        )
    }

    /** Gates the countdown AND the warm. A car scan keeps the countdown hidden. */
    fun onShown(value: Boolean) {
        // The warm machine gets visibility as is; the countdown also stays hidden during a car
        // scan.
        shown = value
        advance.shown(value && !carOn)
        warm.shown(value)
        refreshAdvance()
        runWarm()
    }

    fun setSheet(open: Boolean) {
        // The sheet state is passed to the advance machine only; the warm machine is not told.
        advance.sheet(open)
        refreshAdvance()
    }

    // ---- keep-listening intent: one lane into both machines --------------------------------------

    fun keepListening() = keep("BUTTON")

    /** While a car scan is on, the countdown is not shown. */
    fun carScanning(on: Boolean) {
        // Repeating the same state does nothing.
        if (carOn == on) return
        carOn = on
        advance.shown(shown && !on)
        refreshAdvance()
    }

    /** The car's feed reads THE SAME pages it will move through. */
    fun carFeed(): List<String> = if (open) feed.pages.map { it.id } else emptyList()

    /** Moves to the page with [id]; returns whether that page was found. */
    fun carMove(id: String): Boolean {
        if (!open) return false
        // An id not among the pages returns false and changes nothing.
        val to = feed.pages.indexOfFirst { it.id == id }
        if (to < 0) return false
        val fromIndex = settledIndex
        // Set before settle, so startPage marks this landing as the held target.
        pendingTo = to
        settle(to)
        // fromIndex was read before settle changed settledIndex, so the move record names the page
        // left.
        moveFrom = fromIndex
        moveTo = to
        moveSeq++
        log("OcSurf", "advance from=$fromIndex to=$to reason=CAR")
        refreshAdvance()
        return true
    }

    fun carKeep() = keep("CAR")

    private fun keep(by: String) {
        // Without auto there is no countdown to extend, so a keep, including the one from a like,
        // does nothing.
        if (!open || !auto) return
        advance.keep()
        warm.keep()
        log("OcSurf", "keep index=$settledIndex by=$by")
        refreshAdvance()
        runWarm()
    }

    // ---- auto-advance intent ---------------------------------------------------------------------

    fun toggleAuto() {
        // The new flag is written as "1" or "0" on io, and enter reads it back on the next
        // session.
        auto = !auto
        advance.setEnabled(auto)
        log("OcSurf", "auto on=$auto source=TOGGLE")
        val value = if (auto) "1" else "0"
        io.execute { settings.put(AUTO_KEY, value) }
        refreshAdvance()
    }

    // ---- advance clock ---------------------------------------------------------------------------

    fun advanceDelayMs(): Long = advance.delayMs()?.coerceAtLeast(50L) ?: 1_000L

    fun tickAdvance() {
        // Once closed, ticks neither refresh the countdown nor start moves.
        if (!open) return
        advance.online(online())
        refreshAdvance()
        // The cause is read before takeDue, which may move the machine on.
        val cause = advance.view().cause
        runWarm()
        // takeDue gives the index to move to, or null when nothing is due.
        val due = advance.takeDue() ?: return
        // The move is published only for an index that exists and has a cause; it is recorded as
        // coming from the page just before it.
        if (due in feed.pages.indices && cause != null) {
            log("OcSurf", "advance from=${due - 1} to=$due reason=${cause.name}")
            pendingTo = due
            moveFrom = due - 1
            moveTo = due
            moveSeq++
            refreshAdvance()
        }
    }

    /** The clock the advance machine runs on. */
    fun scanClockMs(): Long = clock.monotonicMs()

    /** The pager reports a published move as done, or as [moved] elsewhere first. */
    fun advanceDone(moved: Boolean) {
        // With no move published there is nothing to confirm.
        if (moveTo < 0) return
        if (moved) {
            log("OcSurf", "advance skipped from=$moveFrom reason=MOVED")
            // The pager went elsewhere first, so the target is cleared and no later page is
            // treated as held.
            pendingTo = -1
        }
        moveFrom = -1
        moveTo = -1
        refreshAdvance()
    }

    private fun refreshAdvance() {
        // No ui updates after leave.
        if (!open) return
        val v = advance.view()
        // Each hold, warning and end is logged once.
        if (v.phase == AdvancePhase.HELD) {
            // Only a change of hold reason is logged; while held, the warning log is re-armed for
            // when counting resumes.
            if (v.hold != lastHold) log("OcSurf", "hold index=${v.index} reason=${v.hold}")
            lastHold = v.hold
            countdownLogged = false
        } else {
            lastHold = null
        }
        if (v.phase == AdvancePhase.WARNING && !countdownLogged) {
            countdownLogged = true
            log("OcSurf", "countdown index=${v.index} seconds=${v.secondsLeft}")
        }
        if (v.phase == AdvancePhase.END && !endLogged) {
            endLogged = true
            log("OcSurf", "advance end index=${v.index}")
        }
        // The bar shows only with auto on and in a counting, held or warning phase; held shows it
        // but not running.
        val visible =
            auto && (v.phase == AdvancePhase.COUNTING || v.phase == AdvancePhase.HELD || v.phase == AdvancePhase.WARNING)
        val running = visible && v.phase != AdvancePhase.HELD
        val next = SurfAdvanceUi(
            on = auto,
            secondsLeft = v.secondsLeft,
            warningSeconds = v.warningSeconds,
            moveFrom = moveFrom,
            moveTo = moveTo,
            moveSeq = moveSeq,
            remainingMs = if (visible) advance.remainingMs() else -1,
            totalMs = if (visible) v.totalMs else 0,
            running = running,
            stampMs = if (running) clock.monotonicMs() else 0,
        )
        // Only the advance part of ui is swapped; pages and flags stay as publish last set them.
        if (next != advanceUi) {
            advanceUi = next
            ui = ui.copy(advance = advanceUi)
        }
    }

    // The loading flag is passed in rather than taken from feed.loading, so the spinner can stay
    // off while a fetch runs in the background.
    private fun publish(loading: Boolean) {
        ui = SurfUi(
            pages = feed.pages,
            wave = feed.wave,
            epoch = epoch,
            loading = loading,
            liked = feed.liked.toSet(),
            nope = feed.nope.toSet(),
            picksLeft = picksLeft(tastes.current.signals),
            advance = advanceUi,
        )
    }

    private companion object {
        const val AUTO_KEY = "surf.auto.v1"
    }
}
