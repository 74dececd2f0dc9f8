/*
 * Runs the Home screen's data on three executors. Each of the two catalog legs is read from the
 * screen cache once on io, shown if it parses, then revalidated on net with a conditional request,
 * and the result is stored back on io. Slot bookkeeping and the published state change only inside
 * main-executor callbacks. Every change goes through rebuild, which copies the current state on
 * main, builds the view on io, and publishes it only if no newer rebuild has started. Two side
 * paths, the selected wave's surf cards and book playback, use the same hops. open() must run
 * first, because it loads the saved media filter and wave.
 */
package com.talsatix.app.home

import androidx.compose.runtime.mutableStateOf
import com.talsatix.app.surf.SurfMemoryStore
import com.talsatix.app.taste.TasteRepository
import com.talsatix.shared.catalog.CatalogLeg
import com.talsatix.shared.catalog.ClipCircle
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.HomePage
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.PlayAction
import com.talsatix.shared.catalog.SurfFirstSource
import com.talsatix.shared.catalog.SurfPage
import com.talsatix.shared.catalog.buildHomeView
import com.talsatix.shared.catalog.waveIds
import com.talsatix.shared.catalog.parseBookPage
import com.talsatix.shared.catalog.parseClips
import com.talsatix.shared.catalog.parseHomePage
import com.talsatix.shared.catalog.parseSurfCards
import com.talsatix.shared.catalog.chapterPlayables
import com.talsatix.shared.catalog.bookStartIndex
import com.talsatix.shared.catalog.homePageRequest
import com.talsatix.shared.catalog.clipsRequest
import com.talsatix.shared.catalog.bookPageRequest
import com.talsatix.shared.catalog.screenKey
import com.talsatix.shared.catalog.surfRequest
import com.talsatix.shared.catalog.needsRefresh
import com.talsatix.shared.catalog.surfSeed
import com.talsatix.shared.catalog.surfFirstPages
import com.talsatix.shared.catalog.stationSurfPage
import com.talsatix.shared.catalog.surfLists
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.taste.EMPTY_TASTE
import java.util.concurrent.Executor

/**
 * The controller behind the Home screen: it shows the cached home page and clips,
 * revalidates them in the background, and keeps the selected wave's surf cards
 * buffered for the radio shelf.
 */
class CatalogController(
    private val cache: ScreenCache,
    private val settings: HomeSettings,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val origin: String = "https://radio.example",
    /** Source of the surf skip list; null means nothing is skipped. */
    private val memory: SurfMemoryStore? = null,
    /** Current taste used for the surf skip list; null means the empty taste. */
    private val tastes: TasteRepository? = null,
) : HomeModel {

    /**
     * Why the last fetch of a leg failed; status() reads it only while no home page is held, and
     * OK or NOT_MODIFIED set it back to NONE.
     */
    private enum class Failure { NONE, OFFLINE, UNAVAILABLE }

    /**
     * Per-leg fetch state: read turns true after the one cache read, inFlight stops overlapping
     * ensure calls, held supplies the etag and storedAtMs for needsRefresh, and lastDownAt records
     * the last failure until ONLINE, retry or a success clears it.
     */
    private class Slot {
        var read = false
        var inFlight = false
        var held: StoredScreen? = null
        var lastDownAt: Long? = null
        var failure = Failure.NONE
    }

    /**
     * Only these two legs take part in ensureAll; surf cards and book pages are fetched outside
     * this cycle and have no slot.
     */
    private val slots = mapOf(CatalogLeg.HOME_PAGE to Slot(), CatalogLeg.CLIPS to Slot())

    private var settingsLoaded = false
    private var opened = false
    private var media = MediaFilter.ALL
    private var page: HomePage? = null
    private var clips: List<ClipCircle> = emptyList()
    /**
     * Each rebuild takes a new number, and an io-built view is published only if its number is
     * still current, so a slow earlier build never replaces a later one.
     */
    private var generation = 0

    /** Surf seed pages for the current media filter and the held home page. */
    fun surfSeedPages(): List<SurfPage> =
        surfSeed(media, page, slots.getValue(CatalogLeg.HOME_PAGE).held?.storedAtMs ?: 0L)

    val currentWave: String get() = wave

    val currentMedia: MediaFilter get() = media

    /**
     * Compose state, so each setState on main lets the UI observe the new HomeUi.
     */
    private val _state = mutableStateOf(HomeUi())
    override val state: HomeUi get() = _state.value

    /** Screen open: loads the saved settings once, then refetches every leg. */
    fun open() {
        opened = true
        // Only the first load reads the settings on io; once they are applied, later opens go
        // straight to fetching.
        if (settingsLoaded) {
            ensureAll()
            ensureWaveCard()
        } else {
            io.execute {
                val loaded = MediaFilter.fromWire(settings.get(HOME_MEDIA))
                // A missing saved wave, or one not in waveIds(), falls back to "pulse".
                val savedWave = settings.get(HOME_WAVE)?.takeIf { it in waveIds() } ?: "pulse"
                main.execute {
                    // Two opens before the load finishes both queue a read, and only the first
                    // result is applied; ensure and ensureWaveCard guard against the repeat work.
                    if (!settingsLoaded) {
                        settingsLoaded = true
                        media = loaded
                        wave = savedWave
                    }
                    ensureAll()
                    ensureWaveCard()
                }
            }
        }
    }

    /** Coming back online clears the down marks and refetches if the screen is open. */
    override fun onReachability(reachability: Reachability) {
        // Only ONLINE does anything. The failure marks stay, so an OFFLINE status remains until a
        // new result arrives.
        if (reachability != Reachability.ONLINE) return
        slots.values.forEach { it.lastDownAt = null }
        if (opened) ensureAll()
    }

    fun onNetworkAvailable() {
        // Hops to main, because slot fields are only changed there.
        main.execute { onReachability(Reachability.ONLINE) }
    }

    private fun setState(ui: HomeUi) { _state.value = ui }

    private fun cat(line: String) = log("OcCatalog", line)

    /** Explicit Try-again pressed. */
    override fun retry() {
        slots.values.forEach {
            it.lastDownAt = null
            it.failure = Failure.NONE
        }
        ensureAll()
    }

    /** Home media filter, persisted. */
    override fun setMedia(next: MediaFilter) {
        // Ignored when the filter is unchanged; the new filter is saved on io while rebuild
        // already uses it, and ensureWaveCard fetches only for ALL or RADIO.
        if (next == media) return
        media = next
        io.execute { settings.put(HOME_MEDIA, next.wire) }
        rebuild()
        ensureWaveCard()
    }

    /** The selected wave, persisted as the last choice. */
    private var wave = "pulse"

    override fun setWave(next: String) {
        // Unknown wave ids are ignored. Clearing cardAsked lets a wave that was asked about
        // earlier be asked again.
        if (next == wave || next !in waveIds()) return
        wave = next
        io.execute { settings.put(HOME_WAVE, next) }
        cardAsked = null
        rebuild()
        ensureWaveCard()
    }

    /** Persists the default wave and switches to it if another one is selected. */
    fun resetWave() {
        // Saves "pulse" even when it is already selected, then stops without a rebuild.
        io.execute { settings.put(HOME_WAVE, "pulse") }
        if (wave == "pulse") return
        wave = "pulse"
        cardAsked = null
        rebuild()
        ensureWaveCard()
    }

    /** The wave whose surf cards were last requested. */
    private var cardAsked: String? = null

    private fun ensureWaveCard() {
        // Nothing is fetched before the settings load, or while the filter hides radio.
        if (!settingsLoaded || (media != MediaFilter.ALL && media != MediaFilter.RADIO)) return
        val w = wave
        // Each wave is asked at most once until setWave or resetWave clears cardAsked. A failed
        // fetch leaves cardAsked set, so that wave is not asked again until then.
        if (cardAsked == w) return
        cardAsked = w
        io.execute {
            // Cards already cached for this wave need no network call.
            if (waveCards(w).isNotEmpty()) return@execute
            // The `auto` roots parameter is sent only on the roots wave.
            val skip = surfSkip()
            // The limit of 12 matches the 12 used when the reply is parsed.
            val req = surfRequest(
                wave = w, limit = 12, exclude = skip.toList(),
                liked = emptyList(), nope = emptyList(),
                country = if (w == "roots") "auto" else null,
            )
            net.execute {
                val r = exchangeLeg(transport, req, "SURF", nowMs) { cat(it) }
                val body = r.answer?.body?.takeIf { r.outcome == FetchOutcome.OK }
                // The reply is kept only if at least one card, after the skip list, becomes a
                // station surf page; otherwise the cache stays untouched.
                val ok = body != null &&
                    parseSurfCards(body, origin, skip, 12)
                        .mapNotNull { it.stationSurfPage() }.isNotEmpty()
                if (!ok) return@execute
                io.execute {
                    cache.put(screenKey(CatalogLeg.SURF, w), r.answer?.etag, body ?: "")
                    // Rebuilds only if the user is still on the wave that was fetched.
                    main.execute { if (w == wave) rebuild() }
                }
            }
        }
    }

    /** The cached surf cards of a wave; empty when nothing is cached or parses. */
    private fun waveCards(w: String): List<SurfPage> =
        cache.read(screenKey(CatalogLeg.SURF, w))?.let { stored ->
            parseSurfCards(stored.body, origin, surfSkip(), 12).mapNotNull { it.stationSurfPage() }
        } ?: emptyList()

    /** The station ids to skip, from the surf memory and the current taste. */
    private fun surfSkip(): Set<String> {
        // Without a memory store nothing is skipped; without a taste repository EMPTY_TASTE is
        // used. The list is recomputed at the current time on each call.
        val m = memory ?: return emptySet()
        return m.current.surfLists(tastes?.current ?: EMPTY_TASTE, emptyList(), emptyList(), emptyList(), nowMs()).skip
    }

    // ── load / revalidate: cache first, then refetch in the background ──

    private fun ensureAll() = slots.keys.forEach { ensure(it) }

    /**
     * The inFlight flag makes repeated ensureAll calls merge into one; revalidate's no-refresh
     * branch or finish clears it. The first call reads the cache, and later calls go straight to
     * revalidate.
     */
    private fun ensure(leg: CatalogLeg) {
        val slot = slots.getValue(leg)
        if (slot.inFlight) return
        slot.inFlight = true
        if (slot.read) {
            revalidate(leg, slot)
            return
        }
        io.execute {
            val stored = cache.read(screenKey(leg))
            val parsed = stored?.let { parse(leg, it.body) }
            main.execute {
                slot.read = true
                val usable = stored != null && parsed != null
                // Age in whole seconds, clamped at zero if storedAtMs lies ahead of the clock; for
                // example, now 10_500 with storedAtMs 4_000 gives 6.
                val age = if (stored == null) 0L else ((nowMs() - stored.storedAtMs) / 1000).coerceAtLeast(0L)
                cat("read leg=${leg.name} source=${if (usable) "CACHE" else "NONE"} ageS=${if (usable) age else 0L}")
                // A cached body that fails to parse is not adopted, so held stays null and the
                // request goes out without an etag.
                if (stored != null && parsed != null) adopt(leg, slot, stored, parsed)
                revalidate(leg, slot)
            }
        }
    }

    /**
     * Returns Any? because the legs parse to different types; any other leg yields null, which
     * revalidate counts as DOWN.
     */
    private fun parse(leg: CatalogLeg, body: String): Any? = when (leg) {
        CatalogLeg.HOME_PAGE -> parseHomePage(body, origin)
        CatalogLeg.CLIPS -> parseClips(body, origin)
        else -> null
    }

    /**
     * The casts rely on parse having produced the type that matches leg.
     */
    private fun adopt(leg: CatalogLeg, slot: Slot, stored: StoredScreen, parsed: Any?) {
        slot.held = stored
        when (leg) {
            CatalogLeg.HOME_PAGE -> page = parsed as HomePage?
            CatalogLeg.CLIPS -> clips = parsed as List<ClipCircle>
            else -> Unit
        }
        rebuild()
    }

    private fun revalidate(leg: CatalogLeg, slot: Slot) {
        // When needsRefresh says the held copy is fresh enough, the slot is released and rebuild
        // runs, so status can leave LOADING.
        if (!needsRefresh(slot.held, nowMs(), slot.lastDownAt)) {
            slot.inFlight = false
            rebuild()
            return
        }
        // Conditional request with the leg's held etag.
        val request =
            if (leg == CatalogLeg.HOME_PAGE) homePageRequest(slot.held?.etag) else clipsRequest(slot.held?.etag)
        net.execute {
            val result = exchangeLeg(transport, request, leg.name, nowMs) { cat(it) }
            val body = result.answer?.body
            val parsed = if (result.outcome == FetchOutcome.OK && body != null) parse(leg, body) else null
            // An unparseable 200 counts as DOWN: the held screen stays.
            val outcome =
                if (result.outcome == FetchOutcome.OK && parsed == null) FetchOutcome.DOWN else result.outcome
            if (outcome == FetchOutcome.OK) {
                // Only an OK reply that parsed is written to the cache.
                io.execute { cache.put(screenKey(leg), result.answer?.etag, body ?: "") }
            }
            // The outcome is applied on main, where the slot is owned.
            main.execute { finish(leg, slot, outcome, result, parsed) }
        }
    }

    private fun finish(leg: CatalogLeg, slot: Slot, outcome: FetchOutcome, result: FetchResult, parsed: Any?) {
        val now = nowMs()
        when (outcome) {
            FetchOutcome.OK -> {
                slot.lastDownAt = null
                slot.failure = Failure.NONE
                // The adopted screen is timestamped with now, so its age restarts from this fetch.
                adopt(leg, slot, StoredScreen(result.answer?.etag, result.answer?.body ?: "", now), parsed)
            }
            FetchOutcome.NOT_MODIFIED -> {
                slot.lastDownAt = null
                slot.failure = Failure.NONE
                // Keeps the body and etag and only moves storedAtMs forward, then saves that on
                // io. With nothing held, nothing is stored.
                slot.held = slot.held?.copy(storedAtMs = now)?.also { refreshed ->
                    io.execute { cache.put(screenKey(leg), refreshed.etag, refreshed.body) }
                }
            }
            // A DOWN with no answer at all is OFFLINE; any other failure is UNAVAILABLE.
            FetchOutcome.DOWN, FetchOutcome.REFUSED -> {
                // The held screen is kept; only the failure time and kind change.
                slot.lastDownAt = now
                slot.failure = if (outcome == FetchOutcome.DOWN && result.answer == null) {
                    Failure.OFFLINE
                } else {
                    Failure.UNAVAILABLE
                }
            }
        }
        slot.inFlight = false
        rebuild()
    }

    // ── view build: the home page blocks with the clips and the wave's first card ──

    private fun status(): HomeStatus {
        // Any held home page means READY, even if the latest fetch failed.
        if (page != null) return HomeStatus.READY
        val slot = slots.getValue(CatalogLeg.HOME_PAGE)
        // LOADING lasts until the first cache read is done and while a fetch runs.
        if (!slot.read || slot.inFlight) return HomeStatus.LOADING
        return when (slot.failure) {
            Failure.OFFLINE -> HomeStatus.OFFLINE
            Failure.UNAVAILABLE -> HomeStatus.UNAVAILABLE
            // No page and no failure, for example after NOT_MODIFIED with nothing held, still
            // counts as LOADING.
            Failure.NONE -> HomeStatus.LOADING
        }
    }

    /**
     * The last logged surf card key, so the card log line is written only when the card changes.
     */
    private var lastCard: String? = null

    private fun rebuild() {
        // Every input is copied on main before the io hop, so the view is built from one
        // consistent snapshot.
        val gen = ++generation
        val p = page
        val c = clips
        val storedAt = slots.getValue(CatalogLeg.HOME_PAGE).held?.storedAtMs ?: 0L
        val filter = media
        val w = wave
        val stat = status()
        val fail = playFailed
        val book = bookInFlight
        io.execute {
            val blocks = buildHomeView(p, storedAt, c, filter)
            // The wave's cards lead only when radio is in play; otherwise the seed pages do.
            val seed = surfSeed(filter, p, storedAt)
            val includeWave = filter == MediaFilter.ALL || filter == MediaFilter.RADIO
            // With radio in play, surfFirstPages puts the wave's cards ahead of the seed;
            // otherwise the seed pages alone give the first card, with source SEED or NONE.
            val order = if (includeWave) surfFirstPages(waveCards(w), emptyList(), seed) else null
            val waveTop = order?.pages ?: seed
            val first = waveTop.firstOrNull()
            val source = order?.source ?: if (first != null) SurfFirstSource.SEED else SurfFirstSource.NONE
            val shelves = blocks.count { it is HomeBlock.Shelf }
            main.execute {
                // A build overtaken by a newer rebuild is dropped.
                if (gen != generation) return@execute
                setState(
                    HomeUi(
                        blocks, stat, filter, w,
                        first?.artwork,
                        first?.logo ?: false,
                        book,
                        fail,
                    )
                )
                log("OcHome", "view blocks=${blocks.size} shelves=$shelves media=${filter.name}")
                // Logged only when the wave, source or first card changes.
                val card = "$w ${source.name} ${first?.id}"
                if (card != lastCard) {
                    lastCard = card
                    log("OcHome", "surf card wave=$w source=${source.name}")
                }
            }
        }
    }

    override fun play(action: PlayAction, from: String, player: (List<PlayableItem>, Int) -> Unit) {
        // An earlier failure mark is cleared, and rebuilt into the view, before the new attempt
        // starts.
        if (playFailed) {
            playFailed = false
            rebuild()
        }
        when (action) {
            is PlayAction.Now -> {
                logPlay(action.items, action.start, from)
                player(action.items, action.start)
            }
            is PlayAction.Book -> playBook(action.slug, from, player)
        }
    }

    private fun logPlay(items: List<PlayableItem>, start: Int, from: String) =
        log("OcHome", "play kind=${items.getOrNull(start)?.kind?.name ?: "NONE"} items=${items.size} start=$start from=$from")

    /** A book page request is in flight. */
    private var bookInFlight = false

    /** The last play attempt failed; cleared on the next play. */
    private var playFailed = false

    private fun playBook(slug: String, from: String, player: (List<PlayableItem>, Int) -> Unit) {
        // Only one book fetch runs at a time; taps during it are dropped, not queued.
        if (bookInFlight) return
        bookInFlight = true
        // Rebuilds so the view shows the book request in progress.
        rebuild()
        net.execute {
            val r = exchangeLeg(transport, bookPageRequest(slug), "BOOK", nowMs) { cat(it) }
            val body = r.answer?.body?.takeIf { r.outcome == FetchOutcome.OK }
            val book = body?.let { parseBookPage(it, origin) }
            // A failed, non-OK or unparseable reply ends in bookDone(null), which sets playFailed.
            if (book == null) {
                main.execute { bookDone(null, 0, from, player) }
                return@execute
            }
            io.execute {
                // The saved position is read on io; bookStartIndex then turns it into a chapter
                // index on main.
                val at = settings.bookPosition(book.id) // saved position in this book
                main.execute {
                    bookDone(chapterPlayables(book, nowMs()), book.bookStartIndex(at), from, player)
                }
            }
        }
    }

    private fun bookDone(items: List<PlayableItem>?, start: Int, from: String, player: (List<PlayableItem>, Int) -> Unit) {
        bookInFlight = false
        // Playback needs a non-empty list with start inside it; for example, 3 chapters with start
        // 3 count as a failure.
        if (items != null && items.isNotEmpty() && start in items.indices) {
            logPlay(items, start, from)
            player(items, start)
        } else {
            playFailed = true
        }
        rebuild()
    }

    /**
     * Settings keys for the persisted media filter and wave.
     */
    companion object {

        private const val HOME_MEDIA = "home.media"

        private const val HOME_WAVE = "home.wave"
    }
}
