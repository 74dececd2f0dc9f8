/*
 * Drives the Browse screens by keeping one Slot of mutable flags per BrowseLeg beside private page
 * models, and publishing Compose state objects built from them. Opening a leg resets its slot and
 * model, then ensure reads and parses the cached screen on the io executor and hops to the main
 * executor to adopt it. After that it calls revalidate, which fetches on the net executor, writes
 * good bodies back on io, and applies the outcome on main through finish. Every main-thread
 * callback compares a captured ticket with the slot's current one, so a close or reopen in between
 * makes the result drop. loadMore appends later pages into per-leg extra lists, and rebuild merges
 * the first page, the extras and the slot flags into the public state, logging one view line per
 * rebuild.
 */
package com.talsatix.app.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.browse.CountryRow
import com.talsatix.shared.browse.CountryWindow
import com.talsatix.shared.browse.GenrePage
import com.talsatix.shared.browse.HubPage
import com.talsatix.shared.browse.NetworkPage
import com.talsatix.shared.browse.RadioHub
import com.talsatix.shared.browse.bookHubRequest
import com.talsatix.shared.browse.browseKey
import com.talsatix.shared.browse.countriesRequest
import com.talsatix.shared.browse.countryGroups
import com.talsatix.shared.browse.countryWindowRequest
import com.talsatix.shared.browse.genrePageRequest
import com.talsatix.shared.browse.hubArg
import com.talsatix.shared.browse.parseCountries
import com.talsatix.shared.browse.parseCountryWindow
import com.talsatix.shared.browse.parseGenrePage
import com.talsatix.shared.browse.parseRadioHub
import com.talsatix.shared.browse.podcastHubRequest
import com.talsatix.shared.browse.radioHubRequest
import com.talsatix.shared.browse.splitHubArg
import com.talsatix.shared.browse.parseBookHub
import com.talsatix.shared.browse.parsePodcastHub
import com.talsatix.shared.browse.networkRequest
import com.talsatix.shared.browse.parseNetworkPage
import com.talsatix.shared.catalog.CatalogBook
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.needsRefresh
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.catalog.stations.genreNameOf
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor
import kotlin.math.max

/**
 * The Browse surfaces — radio hub, countries, genre, country listing,
 * podcast and book hubs, networks and top shows. Each screen opens from
 * cache, then revalidates over the network with the held ETag (a 304
 * re-stamps the held copy). Genre and country screens fall back to the
 * device's own station list when no usable cached copy exists. Everything
 * mutable is touched from the main thread only.
 */
class BrowseController(
    private val cache: ScreenCache,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val origin: String = "https://radio-catalog.example",
    /** Device stations for a country screen without a usable cached copy. */
    private val localCountry: LocalCountry = NoLocalCountry,
    /** Device stations for a genre screen without a usable cached copy. */
    private val localGenre: LocalGenre = NoLocalGenre,
) {
    /**
     * Each public screen state is replaced as a whole object by rebuild and never mutated in
     * place. The private setters leave rebuild as the only writer, so Compose observers see every
     * change.
     */
    var hub by mutableStateOf(HubUi())
        private set
    var countries by mutableStateOf(CountriesUi())
        private set
    var genre by mutableStateOf(StationsUi())
        private set
    var country by mutableStateOf(StationsUi())
        private set
    var podcastHub by mutableStateOf(HubListUi())
        private set
    var bookHub by mutableStateOf(HubListUi())
        private set
    var network by mutableStateOf(NetworkUi())
        private set
    var topShows by mutableStateOf(TopShowsUi())
        private set

    /**
     * All log output from the controller goes through this, so every line carries the same tag.
     */
    private fun say(line: String) = log("OcBrowse", line)

    /** Writes a line under this screen's log tag (`OcBrowse`). */
    fun note(line: String) = say(line)

    /**
     * One Slot is created eagerly for every BrowseLeg entry, so slot() cannot miss for any leg. A
     * slot outlives close and is reused by the next open of that leg.
     */
    private val slots = BrowseLeg.entries.associateWith(::Slot)
    private fun slot(leg: BrowseLeg) = slots.getValue(leg)

    /**
     * Each open passes a reset lambda that clears that leg's model. open runs it only when it
     * actually starts over, not when the same argument is already open.
     */
    fun openHub() = open(BrowseLeg.RADIO, null) { hubModel = null }
    fun openCountries() =
        open(BrowseLeg.COUNTRIES, null) { countriesModel = null }
    /**
     * Both the first-page model and the list of later pages are replaced, so stations from an
     * earlier slug cannot leak into the new genre.
     */
    fun openGenre(slug: String) = open(BrowseLeg.GENRE, slug) {
        genreModel = null; genreExtra = ArrayList()
    }
    /**
     * The total is zeroed with the window, so a new country never briefly shows the previous
     * country's count.
     */
    fun openCountry(id: String) = open(BrowseLeg.COUNTRY, id) {
        countryModel = null; countryExtra = ArrayList(); countryTotal = 0
    }
    /**
     * The combined tab-and-filter string is the slot argument. Changing only the filter therefore
     * counts as a new screen and refetches.
     */
    fun openPodcastHub(tab: String, filter: String?) =
        open(BrowseLeg.PODCAST_HUB, hubArg(tab, filter)) {
            podcastHubModel = null; podcastExtra = ArrayList()
        }
    fun openBookHub(tab: String, filter: String?) =
        open(BrowseLeg.BOOK_HUB, hubArg(tab, filter)) {
            bookHubModel = null; bookExtra = ArrayList()
        }
    /** Top Shows: the trending podcast tab, no filter, at most 20 shown. */
    fun openTopShows() =
        open(BrowseLeg.TOP_SHOWS, null) { topShowsModel = null }
    /** A network page, keyed by its lowercased slug. */
    fun openNetwork(slug: String) =
        open(BrowseLeg.NETWORK, slug.lowercase()) { networkModel = null }
    /** Logs a hub card open under this screen's tag. */
    fun hubCardOpened(book: Boolean) =
        say("hub-open kind=" + (if (book) "BOOK" else "SHOW"))

    /** Screen exit: a reopen rebuilds from cache; a late reply is discarded. */
    fun close(leg: BrowseLeg) {
        // Bumping the ticket makes every pending main-thread callback for this leg return early.
        // Clearing opened lets the next open run even with the same argument. Clearing inFlight
        // lets ensure start again. Models stay in memory until the next open resets them.
        val s = slot(leg); s.ticket++; s.opened = false; s.inFlight = false
    }

    /**
     * Every per-open flag is reset here. Setting read to false forces a fresh cache read. Bumping
     * moreTicket discards any page load still in flight.
     */
    private fun open(leg: BrowseLeg, arg: String?, reset: () -> Unit) {
        val s = slot(leg)
        // A repeat open with the same argument returns at once. For example, calling
        // openGenre("jazz") twice starts only one read.
        if (s.opened && s.arg == arg) return
        s.ticket++; s.opened = true; s.arg = arg; s.read = false
        s.inFlight = false; s.held = null; s.lastDownAt = null
        s.offline = false; s.refused = false
        s.moreTicket++; s.loading = false; s.moreFailed = false
        s.loaded = 0; s.cursor = null; s.hasMore = false
        // The order matters: reset clears the model, rebuild publishes a LOADING or empty state,
        // and only then does ensure start the read under the new ticket.
        reset(); rebuild(leg); ensure(s, s.ticket)
    }

    /** Retry: a user act — release the back-off and go now. */
    fun retry(leg: BrowseLeg) {
        // Retry is ignored for a closed leg. ensure runs before rebuild, so the rebuilt state
        // already sees inFlight and shows LOADING when no model is held.
        val s = slot(leg); if (!s.opened) return
        s.lastDownAt = null; s.offline = false; s.refused = false
        ensure(s, s.ticket); rebuild(leg)
    }

    /** Transport back: release every back-off and re-arm the open legs. */
    fun onReachability(reachability: Reachability) {
        // Only ONLINE re-arms the legs. The offline and refused flags are left as they are until
        // finish records the next outcome. ensure skips any leg whose chain is already running.
        if (reachability != Reachability.ONLINE) return
        for (s in slots.values) {
            if (!s.opened) continue
            s.lastDownAt = null
            ensure(s, s.ticket)
        }
    }

    /** A station row's play action, with no remembered picks. */
    fun playable(station: CatalogStation): PlayableItem? =
        stationPlayable(station, emptyMap())

    // ── requests and parsing ───────────────────────────────────────────────

    private fun key(s: Slot) = browseKey(s.leg, s.arg)

    /**
     * Every first-page request is conditional on the held ETag. The genre and hub legs always ask
     * for page 1, and country asks with a null cursor for its first window. A null argument
     * becomes an empty string.
     */
    private fun request(s: Slot, etag: String?): SyncRequest = when (s.leg) {
        BrowseLeg.RADIO -> radioHubRequest(etag)
        BrowseLeg.COUNTRIES -> countriesRequest(etag)
        BrowseLeg.GENRE -> genrePageRequest(s.arg.orEmpty(), 1, etag)
        BrowseLeg.COUNTRY -> countryWindowRequest(s.arg.orEmpty(), null, etag)
        // The hub arg carries the tab and the optional filter.
        BrowseLeg.PODCAST_HUB -> splitHubArg(s.arg).let {
            podcastHubRequest(it.first, it.second, 1, etag)
        }
        BrowseLeg.BOOK_HUB -> splitHubArg(s.arg).let {
            bookHubRequest(it.first, it.second, 1, etag)
        }
        BrowseLeg.NETWORK ->
            // A slug with no network request falls back to the radio hub.
            networkRequest(s.arg.orEmpty(), etag)
                ?: radioHubRequest(etag)
        BrowseLeg.TOP_SHOWS -> podcastHubRequest("trending", null, 1, etag)
    }

    /**
     * The leg decides the parser. ensure and revalidate treat a null result as an unusable body.
     */
    private fun parse(s: Slot, body: String): Any? = when (s.leg) {
        BrowseLeg.RADIO -> parseRadioHub(body, origin)
        BrowseLeg.COUNTRIES -> parseCountries(body)
        BrowseLeg.GENRE -> parseGenrePage(body, origin)
        BrowseLeg.COUNTRY -> parseCountryWindow(body, origin)
        BrowseLeg.PODCAST_HUB -> splitHubArg(s.arg).let {
            parsePodcastHub(body, it.first, it.second != null, origin)
        }
        BrowseLeg.BOOK_HUB -> splitHubArg(s.arg).let {
            parseBookHub(body, it.first, it.second != null, origin)
        }
        BrowseLeg.NETWORK -> parseNetworkPage(body, origin)
        BrowseLeg.TOP_SHOWS -> parsePodcastHub(body, "trending", false, origin)
    }

    /** The countries list keeps a one-day clock with a 30s back-off after a
     *  failure; every other leg uses the shared refresh rule. */
    private fun refresh(s: Slot): Boolean {
        // Only the countries leg uses the clock below; every other leg delegates to needsRefresh
        // with the held copy and the last failure time.
        if (s.leg != BrowseLeg.COUNTRIES) {
            return needsRefresh(s.held, nowMs(), s.lastDownAt)
        }
        val now = nowMs()
        val down = s.lastDownAt
        // This is the back-off window. With a failure at 100_000 and now at 120_000, 20_000 is
        // under 30_000, so no refresh happens. If the clock has moved behind the failure time, the
        // back-off is ignored.
        if (down != null && now >= down && now - down < 30_000L) return false
        // With no held copy, for example after a device-list fallback or an empty cache, a fetch
        // is always needed.
        val held = s.held ?: return true
        val age = now - held.storedAtMs
        // A negative age means the clock went back, and it also forces a refresh. For example, a
        // copy stored at 0 and checked at 90_000_000 is over a day old, so it refreshes.
        return age < 0L || age >= 86_400_000L
    }

    /** First read of an open screen: the cached copy, or — for genre and
     *  country with nothing usable cached — up to 30 stations from the
     *  device, then a revalidation. */
    private fun ensure(s: Slot, t: Int) {
        // inFlight allows only one read-and-fetch chain per slot at a time. Once the cache has
        // been read for this open, later calls go straight to revalidation.
        if (s.inFlight) return; s.inFlight = true
        if (s.read) { revalidate(s, t); return }
        val k = key(s)
        // The key is computed on main and captured, and the cache read and parse run on io.
        io.execute {
            val stored = cache.read(k)
            val parsed = stored?.let { parse(s, it.body) }
            // The device list is asked only when the cache left no picture.
            val needLocal = stored == null || parsed == null
            // Each device list is asked only for its own leg and is capped at 30 rows.
            val local = if (needLocal && s.leg == BrowseLeg.COUNTRY) {
                localCountry.stations(s.arg.orEmpty(), 30)
            } else emptyList()
            val localG = if (needLocal && s.leg == BrowseLeg.GENRE) {
                localGenre.stations(s.arg.orEmpty(), 30)
            } else emptyList()
            main.execute {
                // A close or reopen since this read was scheduled drops the result. inFlight is
                // then owned by the newer open.
                if (t != s.ticket) return@execute
                s.read = true
                val usable = stored != null && parsed != null
                // Device rows are adopted with no stored copy, so held stays null. The following
                // revalidation then sends no ETag, and for countries refresh always fetches.
                if (!usable && local.isNotEmpty()) {
                    say("read leg=COUNTRY source=CATALOGUE rows=${local.size}")
                    // The window's total is the row count and there is no cursor, so load-more
                    // stays off for device rows.
                    adopt(s, null, CountryWindow(local, local.size, null, false))
                }
                if (!usable && localG.isNotEmpty()) {
                    say("read leg=GENRE source=CATALOGUE rows=${localG.size}")
                    val slug = s.arg.orEmpty()
                    // The first station that names this genre gives the heading.
                    val name = localG.firstNotNullOfOrNull { genreNameOf(it.genre, slug) } ?: slug
                    // The device rows are wrapped as a first page, so adopt and rebuild handle
                    // them like a fetched genre page.
                    adopt(s, null, GenrePage(name, slug, localG.size, 1, false, localG, emptyList()))
                }
                // The age is in whole seconds and clamped at 0 for a stamp in the future. A copy
                // stored 5_500 ms ago logs ageS=5.
                val age = stored?.let { max(0L, (nowMs() - it.storedAtMs) / 1000) } ?: 0L
                say("read leg=${s.leg.name} source=${if (usable) "CACHE" else "NONE"} ageS=${if (usable) age else 0L}")
                // The cached page and the device rows exclude each other, because the device lists
                // are only asked when nothing usable was cached.
                if (usable) adopt(s, stored, parsed)
                // Revalidation follows every read, including a cache hit; the refresh rule decides
                // whether it goes to the network.
                revalidate(s, t)
            }
        }
    }

    /** Fresh enough stops here; otherwise revalidate against the held ETag
     *  (a 304 re-stamps and adopts nothing). */
    private fun revalidate(s: Slot, t: Int) {
        // When the copy is fresh enough, the chain ends here. inFlight is cleared and a rebuild
        // moves the state out of LOADING.
        if (!refresh(s)) { s.inFlight = false; rebuild(s.leg); return }
        // The request is built on main from the held ETag. A null ETag means an unconditional
        // fetch.
        val request = request(s, s.held?.etag)
        val k = key(s)
        net.execute {
            val first = exchangeLeg(transport, request, s.leg.name, nowMs, this@BrowseController::say)
            // Only an OK answer is parsed; any other outcome keeps parsed as null.
            val parsed = first.answer?.body?.takeIf { first.outcome == FetchOutcome.OK }
                ?.let { parse(s, it) }
            // A body that will not parse counts as down.
            val finalOutcome = if (first.outcome == FetchOutcome.OK &&
                parsed == null
            ) FetchOutcome.DOWN else first.outcome
            // Only OK answers that parsed are written to the cache. The write is queued on io
            // before the ticket check, so it still happens if the screen closed meanwhile.
            if (finalOutcome == FetchOutcome.OK) io.execute {
                cache.put(k, first.answer?.etag, first.answer?.body.orEmpty())
            }
            val body = first.answer?.body
            val etag = first.answer?.etag
            // A status of 0 stands for no answer, and finish reads that as offline.
            val st = first.answer?.status ?: 0
            main.execute {
                // A reply for a closed or reopened screen is dropped here. The cache write above
                // has already been queued.
                if (t != s.ticket) return@execute
                finish(s, k, finalOutcome, st, etag, body, parsed)
            }
        }
    }

    /**
     * finish applies a fetch outcome on main. OK and NOT_MODIFIED clear every failure flag. DOWN
     * and REFUSED stamp the failure time that the back-off reads. The model already shown is kept
     * on failure, so a cached page stays visible.
     */
    private fun finish(
        s: Slot, k: String, outcome: FetchOutcome, status: Int,
        etag: String?, body: String?, parsed: Any?,
    ) {
        val now = nowMs()
        when (outcome) {
            FetchOutcome.OK -> {
                s.lastDownAt = null
                s.offline = false
                s.refused = false
                // The new held copy is stamped with now, which restarts the freshness clock.
                adopt(s, StoredScreen(etag = etag, body = body.orEmpty(), storedAtMs = now), parsed)
            }
            FetchOutcome.NOT_MODIFIED -> {
                s.lastDownAt = null
                s.offline = false
                s.refused = false
                // A 304 changes only the held stamp, and the cache entry is rewritten with the
                // same ETag and body. When nothing is held, there is nothing to restamp or write.
                s.held = s.held?.copy(storedAtMs = now)
                s.held?.let { h ->
                    io.execute { cache.put(k, h.etag, h.body) }
                }
            }
            FetchOutcome.DOWN -> { s.lastDownAt = now; s.offline = status == 0; s.refused = status != 0 }
            // A refusal is an answer, so the device is not offline.
            FetchOutcome.REFUSED -> { s.lastDownAt = now; s.offline = false; s.refused = true }
        }
        // inFlight is cleared for every outcome, before the rebuild, so the shown state can leave
        // LOADING.
        s.inFlight = false
        rebuild(s.leg)
    }

    /** Adopts a first page (from cache, network or the device list) and
     *  rebuilds; once further pages are loaded the paged legs keep theirs. */
    private fun adopt(s: Slot, stored: StoredScreen?, parsed: Any?) {
        // held is always replaced, but a paged leg replaces its model only while at most one page
        // is loaded. For example, with three genre pages shown, a revalidation updates held while
        // genreModel and genreExtra stay as they are.
        s.held = stored
        when (s.leg) {
            // The casts rely on parse and the device fallback producing the matching type for each
            // leg.
            BrowseLeg.RADIO -> hubModel = parsed as RadioHub?
            BrowseLeg.COUNTRIES -> countriesModel = parsed as List<CountryRow>?
            BrowseLeg.GENRE -> if (s.loaded <= 1) {
                genreModel = parsed as GenrePage?
                (parsed as GenrePage?)?.let {
                    // Marking one page as loaded lets loadMore start from page 2 when the page
                    // reports more.
                    s.loaded = 1
                    s.hasMore = it.hasNext
                }
            }
            BrowseLeg.COUNTRY -> if (s.loaded <= 1) {
                countryModel = parsed as CountryWindow?
                (parsed as CountryWindow?)?.let {
                    s.loaded = 1
                    // Country pages continue by cursor, so the window's next cursor is kept for
                    // loadMore.
                    s.cursor = it.nextCursor
                    s.hasMore = it.hasMore
                    countryTotal = it.total
                }
            }
            BrowseLeg.PODCAST_HUB, BrowseLeg.BOOK_HUB -> if (s.loaded <= 1) {
                val page = parsed as HubPage?
                if (s.leg == BrowseLeg.PODCAST_HUB) podcastHubModel = page else bookHubModel = page
                page?.let { s.loaded = 1; s.hasMore = it.hasNext }
            }
            BrowseLeg.NETWORK ->
                networkModel = parsed as NetworkPage?
            BrowseLeg.TOP_SHOWS -> topShowsModel = parsed as HubPage?
        }
        rebuild(s.leg)
    }

    // ── further pages ──────────────────────────────────────────────────────

    private var hubModel: RadioHub? = null
    private var countriesModel: List<CountryRow>? = null
    private var genreModel: GenrePage? = null
    /**
     * Stations from pages 2 onward; rebuild joins them after the first page's stations.
     */
    private var genreExtra: ArrayList<CatalogStation> = ArrayList()
    private var countryModel: CountryWindow? = null
    /**
     * Country stations from later windows, joined after the first window in rebuild.
     */
    private var countryExtra: ArrayList<CatalogStation> = ArrayList()
    /**
     * The total comes from the newest window, whether first or later, and is shown instead of any
     * page's own count.
     */
    private var countryTotal: Int = 0
    private var networkModel: NetworkPage? = null
    private var topShowsModel: HubPage? = null

    /**
     * These public entry points only route to loadMore, whose guards decide whether anything is
     * fetched.
     */
    fun loadMoreGenre() = loadMore(slot(BrowseLeg.GENRE))
    fun loadMoreCountry() = loadMore(slot(BrowseLeg.COUNTRY))
    /** Loads the next page of a podcast or book hub leg. */
    fun loadMoreHub(leg: BrowseLeg) = loadMore(slot(leg))

    private var podcastHubModel: HubPage? = null
    private var bookHubModel: HubPage? = null
    private var podcastExtra: ArrayList<CatalogPodcast> = ArrayList()
    private var bookExtra: ArrayList<CatalogBook> = ArrayList()

    /** Fetches the next page: up to page 10 for genre, cursor-driven for
     *  country, up to page 500 for the hub legs. A reply from a closed or
     *  reopened screen, or from a superseded request, is discarded. */
    private fun loadMore(s: Slot) {
        // Nothing happens for a closed screen, a leg with no more pages, a page load already
        // running, or a leg with no first page yet.
        if (!s.opened || !s.hasMore || s.loading || s.loaded < 1) return
        val arg = s.arg.orEmpty()
        val next = s.loaded + 1
        val request = when (s.leg) {
            BrowseLeg.GENRE -> {
                // Genre stops at page 10: with ten pages loaded, next is 11 and the call returns.
                if (next > 10) return
                genrePageRequest(arg, next, null)
            }
            BrowseLeg.COUNTRY -> {
                // Country pages advance by cursor rather than page number, so a null cursor ends
                // paging.
                val cursor = s.cursor ?: return
                countryWindowRequest(arg, cursor, null)
            }
            BrowseLeg.PODCAST_HUB -> {
                // The hub legs stop at page 500.
                if (next > 500) return
                splitHubArg(arg).let {
                    podcastHubRequest(it.first, it.second, next, null)
                }
            }
            BrowseLeg.BOOK_HUB -> {
                if (next > 500) return
                splitHubArg(arg).let {
                    bookHubRequest(it.first, it.second, next, null)
                }
            }
            else -> return
        }
        // Both tickets are captured. A reopen changes ticket, and a later page request changes
        // moreTicket; either one makes this reply stale.
        val t = s.ticket
        s.moreTicket++
        val mt = s.moreTicket
        // Loading shows the spinner, and a previous failure is cleared before the retry.
        s.loading = true
        s.moreFailed = false
        rebuild(s.leg)
        // Later pages are fetched without an ETag and are never written to the cache.
        net.execute {
            val first = exchangeLeg(transport, request, s.leg.name, nowMs, this@BrowseController::say)
            val parsed = first.answer?.body?.takeIf { first.outcome == FetchOutcome.OK }
                ?.let { parse(s, it) }
            main.execute {
                // Ticket + load-more guards: a stale reply is only logged.
                if (t != s.ticket || mt != s.moreTicket) {
                    // A stale reply is logged with stale=true and otherwise ignored. The loading
                    // flag belongs to the newer open or request.
                    say(viewLine(s, next, true, BrowseState.OK)); return@execute
                }
                s.loading = false
                // A failed or unparsable page sets moreFailed and leaves loaded unchanged, so the
                // next loadMore asks for the same page again.
                if (parsed == null) s.moreFailed = true else {
                    s.loaded = next
                    when (s.leg) {
                        BrowseLeg.GENRE -> {
                            val page = parsed as GenrePage
                            genreExtra.addAll(page.stations)
                            // The page cap also ends paging here: at page 10, hasMore is false
                            // even when the server reports a next page.
                            s.hasMore = page.hasNext && next < 10
                        }
                        BrowseLeg.PODCAST_HUB -> {
                            val page = parsed as HubPage
                            podcastExtra.addAll(page.shows)
                            s.hasMore = page.hasNext
                        }
                        BrowseLeg.BOOK_HUB -> {
                            val page = parsed as HubPage
                            bookExtra.addAll(page.books)
                            s.hasMore = page.hasNext
                        }
                        else -> {
                            // The remaining paged leg is country, and its window also carries the
                            // next cursor and the current total.
                            val page = parsed as CountryWindow
                            countryExtra.addAll(page.stations)
                            s.cursor = page.nextCursor
                            s.hasMore = page.hasMore
                            countryTotal = page.total
                        }
                    }
                }
                // Success and failure both rebuild, so the spinner clears either way.
                rebuild(s.leg)
            }
        }
    }

    // ── builds ─────────────────────────────────────────────────────────────

    private fun state(s: Slot, has: Boolean): BrowseState = when {
        // Any model wins, so a cached page shows OK even after a failed fetch. An unread or
        // fetching leg is LOADING, then offline, then refused. Any other case also stays LOADING.
        has -> BrowseState.OK
        !s.read || s.inFlight -> BrowseState.LOADING
        s.offline -> BrowseState.OFFLINE
        s.refused -> BrowseState.UNAVAILABLE
        else -> BrowseState.LOADING
    }

    /**
     * The first page comes first and later repeats of an id are dropped. For example, ids a,b plus
     * b,c give a,b,c.
     */
    private fun joined(
        first: List<CatalogStation>,
        extra: List<CatalogStation>,
    ): List<CatalogStation> =
        (first + extra).distinctBy { it.id }

    /**
     * Counts come from the public state just assigned by rebuild, except radio and countries,
     * which count their models. Countries counts raw rows, not groups.
     */
    private fun rows(leg: BrowseLeg): Int = when (leg) {
        BrowseLeg.RADIO -> hubModel?.let { it.trending.size + it.genres.size } ?: 0
        BrowseLeg.COUNTRIES -> countriesModel?.size ?: 0
        BrowseLeg.GENRE -> genre.stations.size
        BrowseLeg.COUNTRY -> country.stations.size
        BrowseLeg.PODCAST_HUB -> podcastHub.shows.size + podcastHub.rows.size
        BrowseLeg.BOOK_HUB -> bookHub.books.size + bookHub.rows.size
        BrowseLeg.NETWORK -> network.page?.shows?.size ?: 0
        BrowseLeg.TOP_SHOWS -> topShows.shows.size
    }

    /** Dedupe by id: the first occurrence survives, later repeats drop. */
    private fun <T> distinctBy(first: List<T>, extra: List<T>, id: (T) -> String): List<T> =
        (first + extra).distinctBy(id)

    /** One log line per view; the hub legs use the `hub` format. */
    private fun viewLine(s: Slot, page: Int, stale: Boolean, state: BrowseState): String {
        // Hub legs log their kind and tab. A tab of "new-releases" logs as NEW_RELEASES, and
        // UNAVAILABLE logs as ERROR.
        if (s.leg == BrowseLeg.PODCAST_HUB || s.leg == BrowseLeg.BOOK_HUB) {
            val arg = s.arg
            val tab = splitHubArg(arg).first.uppercase().replace('-', '_')
            val kind = if (s.leg == BrowseLeg.PODCAST_HUB) "PODCASTS" else "AUDIOBOOKS"
            val shown = if (state == BrowseState.UNAVAILABLE) "ERROR" else state.name
            return "hub kind=$kind tab=$tab rows=${rows(s.leg)} page=$page state=$shown stale=$stale"
        }
        return "view leg=${s.leg.name} rows=${rows(s.leg)} page=$page stale=$stale"
    }

    /**
     * This reads the state from the public object that rebuild has just assigned, not from the
     * slot flags.
     */
    private fun shownState(leg: BrowseLeg): BrowseState = when (leg) {
        BrowseLeg.RADIO -> hub.state
        BrowseLeg.COUNTRIES -> countries.state
        BrowseLeg.GENRE -> genre.state
        BrowseLeg.COUNTRY -> country.state
        BrowseLeg.PODCAST_HUB -> podcastHub.state
        BrowseLeg.BOOK_HUB -> bookHub.state
        BrowseLeg.NETWORK -> network.state
        BrowseLeg.TOP_SHOWS -> topShows.state
    }

    /**
     * Each rebuild builds a whole new state object for the leg and then logs one view line.
     */
    private fun rebuild(leg: BrowseLeg) {
        val s = slot(leg)
        when (leg) {
            BrowseLeg.RADIO -> {
                hub = hubModel.let { h ->
                    HubUi(
                        state(s, h != null),
                        h?.trending.orEmpty(),
                        h?.genres.orEmpty(),
                    )
                }
            }
            BrowseLeg.COUNTRIES -> {
                // The flat country rows are grouped by countryGroups only when a list is held;
                // otherwise the groups are empty.
                countries = countriesModel.let { c ->
                    CountriesUi(state(s, c != null), c?.let { countryGroups(it) }.orEmpty())
                }
            }
            BrowseLeg.GENRE -> {
                genre = genreModel.let { g ->
                    StationsUi(
                        state = state(s, g != null),
                        name = g?.name.orEmpty(),
                        total = g?.stationCount ?: 0,
                        stations = g?.let { joined(it.stations, genreExtra) }.orEmpty(),
                        related = g?.related.orEmpty(),
                        hasMore = s.hasMore,
                        loadingMore = s.loading,
                        moreFailed = s.moreFailed,
                    )
                }
            }
            BrowseLeg.COUNTRY -> {
                // The country state has no name or related list. Its total comes from
                // countryTotal, not from the window.
                country = countryModel.let { c ->
                    StationsUi(
                        state = state(s, c != null),
                        total = countryTotal,
                        stations = c?.let { joined(it.stations, countryExtra) }.orEmpty(),
                        hasMore = s.hasMore,
                        loadingMore = s.loading,
                        moreFailed = s.moreFailed,
                    )
                }
            }
            BrowseLeg.PODCAST_HUB, BrowseLeg.BOOK_HUB -> {
                val podcasts = leg == BrowseLeg.PODCAST_HUB
                // Both hub legs share one builder, and the leg picks the model and the extra list
                // to merge.
                val h = if (podcasts) podcastHubModel else bookHubModel
                val ui = HubListUi(
                    state = state(s, h != null),
                    // First page plus loaded pages, deduped by id.
                    shows = if (h != null && podcasts) distinctBy(h.shows, podcastExtra) { it.id } else emptyList(),
                    books = if (h != null && !podcasts) distinctBy(h.books, bookExtra) { it.id } else emptyList(),
                    rows = h?.rows.orEmpty(),
                    heading = h?.heading,
                    total = h?.total ?: 0,
                    hasMore = s.hasMore,
                    loadingMore = s.loading,
                    moreFailed = s.moreFailed,
                )
                // Only the leg's own public state is replaced; the other hub keeps its object.
                if (podcasts) podcastHub = ui else bookHub = ui
            }
            BrowseLeg.NETWORK -> {
                // The network state carries the page itself next to the derived state.
                network = NetworkUi(state(s, networkModel != null), networkModel)
            }
            BrowseLeg.TOP_SHOWS -> {
                val h = topShowsModel
                val all = h?.shows.orEmpty()
                // One page of up to 20 shows.
                val shown = all.take(20)
                // The top-shows list is never paged, so no load-more flags are published.
                topShows = TopShowsUi(state(s, h != null), shown)
            }
        }
        // The logged page is at least 1, so a leg with nothing loaded logs page=1. Rebuild lines
        // are never marked stale.
        say(viewLine(s, max(s.loaded, 1), false, shownState(leg)))
    }

    /**
     * Slot holds the per-leg state, touched only on main. Async work captures ticket and
     * moreTicket and compares them on return.
     */
    private class Slot(val leg: BrowseLeg) {
        var ticket = 0
        var opened = false
        var arg: String? = null
        /**
         * read becomes true once this open's cache read has landed, after which ensure skips
         * straight to revalidation.
         */
        var read = false
        var inFlight = false
        /**
         * held is the copy whose ETag makes requests conditional and whose stamp the refresh rules
         * age.
         */
        var held: StoredScreen? = null
        /**
         * lastDownAt is the time in ms of the last failed fetch and is the base of the back-off.
         * It is null when there is no back-off.
         */
        var lastDownAt: Long? = null
        var offline = false
        var refused = false
        // Load-more's own ticket advances on open and on each page request,
        // so a late page answer never paints a reopened or superseded state.
        var moreTicket = 0
        var loading = false
        var moreFailed = false
        /**
         * loaded counts the pages in view: 0 means none, and 1 means the first page from cache,
         * the network or the device list.
         */
        var loaded = 0
        /**
         * cursor is the country window's next cursor; paging ends when it is null.
         */
        var cursor: String? = null
        var hasMore = false
    }
}

private const val COUNTRY_LOCAL_LIMIT = 30

const val TOP_SHOWS_MAX = 20
