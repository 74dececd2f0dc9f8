package com.talsatix.app.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.search.Facet
import com.talsatix.shared.search.FilterKind
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchFacets
import com.talsatix.shared.search.SearchOptions
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.SearchSort
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.search.searchPageRequest
import com.talsatix.shared.sources.radiobrowser.RbAnswer
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.Executor

/** Radio Browser is asked only when the server found fewer stations than this. */
private const val RB_BELOW = 5

/** Rows asked of Radio Browser. */
private const val RB_ASK = 20

/** Most Radio Browser rows shown in their own section. */
private const val RB_ROWS = 10

/**
 * Drives the results page — tabs, pages, sort and filters. It has no UI of its
 * own, just the state the screen renders.
 *
 * The result list reports one of four outcomes: still-searching, ready,
 * offline, or unavailable.
 */
class ResultsController(
    val query: String,
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    private val reachability: () -> Reachability,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val origin: String = "https://radio.example",
    val initialTab: SearchTab = SearchTab.ALL,
    private val io: Executor = net,
    private val localStations: LocalStationRows = NoLocalStations,
    private val rbFallback: RbFallback = NoRbFallback,
) {

    /**
     * Every background result is applied through main, so callbacks change this state there and
     * each copy redraws the screen.
     */
    var ui by mutableStateOf(ResultsUi())
        private set

    /** Guards against a slow answer landing after the user moved on. */
    private var ticket = 0

    /** True once [open] fires the first question. */
    private var started = false

    /**
     * The local rows found while the server was thinking, kept so a failed
     * answer can fall back to them.
     */
    private var localRows: List<SearchRow> = emptyList()

    private fun line(text: String) {
        log("OcSearch", text)
    }

    /** Runs the first question; later calls do nothing. */
    fun open() {
        if (started) return
        started = true
        ask(tab = initialTab, page = 1)
    }

    fun selectTab(tab: SearchTab) {
        // Tapping the current tab does nothing unless the list is offline or unavailable, where it
        // acts as a retry.
        if (tab == ui.tab && ui.status != ResultsStatus.UNAVAILABLE && ui.status != ResultsStatus.OFFLINE) return
        ask(tab, page = 1)
    }

    fun setSort(sort: SearchSort) = change(ui.options.copy(sort = sort))

    fun setVerified(on: Boolean) = change(ui.options.copy(verified = on))

    fun setFilter(kind: FilterKind, value: String?) = change(ui.options.withFilter(kind, value))

    fun clearFilters() = change(ui.options.cleared())

    private fun change(next: SearchOptions) {
        // Equal options ask nothing. Any real change restarts at page 1, since earlier pages came
        // from other sort or filters.
        if (next == ui.options) return
        ask(ui.tab, page = 1, options = next)
    }

    fun loadMore() {
        // Stops a second page request while one is in flight or when the server reported no more.
        if (!ui.hasMore || ui.loadingMore) return
        ask(ui.tab, page = ui.page + 1)
    }

    /**
     * Try again after a miss. A failed next page retries the page that failed;
     * with no rows on screen the first page is asked again.
     */
    fun retry() {
        if (ui.loadingMore) return
        // With rows on screen and no failed page, retry does nothing.
        if (ui.rows.isEmpty() || ui.page < 1) ask(ui.tab, page = 1) else if (ui.moreFailed) ask(ui.tab, page = ui.page + 1)
    }

    /** Local rows apply only outside the podcast tab, with no filters, no verified-only and relevance sort. */
    private fun localApplies(tab: SearchTab, o: SearchOptions): Boolean =
        tab != SearchTab.PODCAST && o.filterCount == 0 && !o.verified && o.sort == SearchSort.RELEVANCE

    /**
     * Asks Radio Browser when the query has at least three characters and the
     * server found fewer than [RB_BELOW] stations. Rows linked to our own
     * stations join the list; the rest fill a section of up to [RB_ROWS].
     */
    private fun askRb(t: Int, tab: SearchTab, options: SearchOptions, serverStations: Int?) {
        if (!localApplies(tab, options) || query.trim().length < 3) return
        // A null count means the server gave no answer, so Radio Browser is asked anyway.
        if (serverStations != null && serverStations >= RB_BELOW) return
        line("rb ask serverStations=${serverStations ?: -1}")
        net.execute {
            val answered = rbFallback.search(query, RB_ASK)
            val rows = (answered as? RbAnswer.Ok)?.rows ?: emptyList()
            val linked = LinkedHashMap<String, SearchRow>()
            val fresh = ArrayList<RbStation>()
            for (station in rows) {
                val ours = rbFallback.linked(station.uuid)
                // Several Radio Browser uuids can link to one of our stations. getOrPut keeps one
                // row per id, in first-seen order.
                if (ours != null) linked.getOrPut(ours.id) { ours } else fresh.add(station)
            }
            main.execute {
                // An answer for an older ticket is dropped, as with server pages.
                if (t != ticket) return@execute
                val present = ui.rows.mapTo(HashSet()) { it.kind to it.id }
                val known = ui.rows.filter { it.kind == ResultKind.STATION }
                    .mapTo(HashSet()) { it.title.trim().lowercase() }
                val newLinks = linked.values.filter { (it.kind to it.id) !in present }
                // Radio Browser rows whose names are not already listed as stations.
                val extra = fresh.filter { it.name.trim().lowercase() !in known }.take(RB_ROWS)
                line(
                    "rb answer=${if (answered is RbAnswer.Ok) "OK" else "OFF"} linked=${newLinks.size} section=${extra.size}",
                )
                // With nothing new, the state is left as it is, status included.
                if (newLinks.isEmpty() && extra.isEmpty()) return@execute
                ui = ui.copy(
                    rows = ui.rows + newLinks,
                    total = ui.total + newLinks.size,
                    // A list still loading stays loading; anything else becomes ready.
                    status = if (ui.status == ResultsStatus.LOADING) ui.status else ResultsStatus.READY,
                    page = if (ui.page < 1 && newLinks.isNotEmpty()) 1 else ui.page,
                    radioBrowser = extra,
                )
            }
        }
    }

    /** Hands the station to [rbFallback] on the io executor. */
    fun remember(station: RbStation) {
        io.execute { rbFallback.remember(station) }
    }

    /**
     * Reads local station rows while the server is asked. They are shown only
     * while the list is loading or has failed.
     */
    private fun askLocal(t: Int, tab: SearchTab) {
        // Stale rows from the last query or tab must not serve as a fallback before the new rows
        // land.
        localRows = emptyList()
        io.execute {
            val rows = localStations.rows(query, 20)
            main.execute {
                if (t != ticket || rows.isEmpty()) return@execute
                localRows = rows
                // Once the server page is shown, these rows are kept only as a fallback.
                if (ui.status == ResultsStatus.LOADING || ui.status == ResultsStatus.OFFLINE || ui.status == ResultsStatus.UNAVAILABLE) {
                    ui = ui.copy(
                        rows = rows,
                        total = rows.size,
                        page = 1,
                        status = if (ui.status == ResultsStatus.LOADING) ResultsStatus.LOADING else ResultsStatus.READY,
                    )
                }
                line("local rows=${rows.size} tab=${tab.name}")
            }
        }
    }

    private fun ask(tab: SearchTab, page: Int, options: SearchOptions = ui.options) {
        // Bumping the ticket makes every pending server, local and Radio Browser callback stale.
        ticket++
        val t = ticket
        // Cleared here as well because askLocal runs only when local rows apply, e.g. not on the
        // podcast tab.
        if (page == 1) localRows = emptyList()

        // A later page keeps the rows already visible.
        ui = if (page == 1) {
            // A new first page drops rows and the Radio Browser section but keeps facets, so the
            // filter choices stay visible.
            ResultsUi(tab = tab, status = ResultsStatus.LOADING, options = options, facets = ui.facets)
        } else {
            ui.copy(loadingMore = true, moreFailed = false)
        }

        if (page == 1 && localApplies(tab, options)) askLocal(t, tab)

        if (reachability() == Reachability.DOWN) {
            line("skip reason=OFFLINE")
            fail(firstPage = page == 1, offline = true)
            // Offline or not, the first page still asks Radio Browser, with an unknown server
            // count.
            if (page == 1) askRb(t, tab, options, null)
            return
        }
        val request = searchPageRequest(query, tab, page, options)
            ?: run { fail(firstPage = page == 1, offline = false); return }

        line("ask mode=RESULTS chars=${query.length} tab=${tab.name} page=$page ticket=$t sort=${options.sort.param} verified=${if (options.verified) 1 else 0} filters=${options.filterCount}")
        net.execute {
            val answer = readSearchPage(transport, request, tab, nowMs, origin)
            main.execute { deliver(t, tab, page, answer) }
        }
    }

    private fun fail(firstPage: Boolean, offline: Boolean) {
        ui = if (firstPage && localRows.isNotEmpty()) {
            // Fall back to the local rows when there are any.
            ui.copy(
                rows = localRows,
                total = localRows.size,
                page = 1,
                status = ResultsStatus.READY,
                loadingMore = false,
            )
        } else if (firstPage) {
            ui.copy(
                status = if (offline) ResultsStatus.OFFLINE else ResultsStatus.UNAVAILABLE,
                loadingMore = false,
            )
        } else {
            // Keep the rows already on screen; offer a retry at the end of the list.
            ui.copy(loadingMore = false, moreFailed = true)
        }
    }

    /**
     * Applies a server answer to the UI state. An answer for an older [ticket]
     * is only logged, so it cannot clobber the current query.
     */
    private fun deliver(t: Int, tab: SearchTab, page: Int, answer: PageAnswer) {
        val stale = t != ticket
        val result = answer.page
        line("answer mode=RESULTS outcome=${answer.outcome.name} rows=${result?.rows?.size ?: 0} total=${result?.total ?: 0} ms=${answer.ms} stale=$stale")
        if (stale) return

        if (answer.outcome == FetchOutcome.OK && result != null) {
            // Local rows are merged into the first page; later pages append only unseen rows.
            val rows = if (page == 1) {
                mergeStationRows(localRows, result.rows)
            } else {
                val seen = ui.rows.mapTo(HashSet()) { it.kind to it.id }
                // Rows already shown are skipped by kind and id, so a row that moved between pages
                // appears once.
                ui.rows + result.rows.filter { (it.kind to it.id) !in seen }
            }
            ui = ResultsUi(
                tab = tab,
                rows = rows,
                total = result.total,
                page = page,
                status = ResultsStatus.READY,
                options = ui.options,
                facets = mergeFacets(ui.facets, result.facets, ui.options),
                radioBrowser = ui.radioBrowser,
            )
            // Counts stations after the local merge. For example, 3 stations lead to a Radio
            // Browser ask, 5 do not.
            if (page == 1) askRb(t, tab, ui.options, rows.count { it.kind == ResultKind.STATION })
            return
        }
        // A failed first page falls back to the local rows when there are any.
        if (page == 1 && localRows.isNotEmpty()) {
            ui = ui.copy(rows = localRows, total = localRows.size, page = 1, status = ResultsStatus.READY, loadingMore = false)
            askRb(t, tab, ui.options, null)
            return
        }
        fail(
            firstPage = page == 1,
            offline = reachability() == Reachability.DOWN,
        )
        if (page == 1) askRb(t, tab, ui.options, null)
    }

    private fun mergeFacets(old: SearchFacets, facets: SearchFacets, o: SearchOptions): SearchFacets {
        // A kind with an active filter keeps its old facets so other values stay pickable.
        // Otherwise an empty server list keeps the old one.
        fun pick(kind: FilterKind): List<Facet> = if (o.filter(kind) != null && old.of(kind).isNotEmpty()) old.of(kind) else facets.of(kind).ifEmpty { old.of(kind) }
        return SearchFacets(
            pick(FilterKind.COUNTRY),
            pick(FilterKind.GENRE),
            pick(FilterKind.LANGUAGE),
        )
    }
}
