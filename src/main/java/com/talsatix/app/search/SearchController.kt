package com.talsatix.app.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.search.QueryStatus
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.search.normalizeQuery
import com.talsatix.shared.search.rememberRecent
import com.talsatix.shared.search.searchPageRequest
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.search.parseSearchPage
import com.talsatix.shared.search.rowScreen
import com.talsatix.shared.sync.SyncRequest

/**
 * Cerebro de Buscar: sugerencias mientras se teclea, búsquedas recientes y
 * controlador de resultados. Solo cuenta la respuesta del último `ticket`.
 */
class SearchController(
    private val transport: SyncTransport,
    private val recent: RecentStore,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val schedule: (delayMs: Long, action: Runnable) -> (() -> Unit),
    private val reachability: () -> Reachability,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val origin: String = "https://streamhub.example",
    private val localStations: LocalStationRows = NoLocalStations,
    private val rbFallback: RbFallback = NoRbFallback,
) {
    var ui by mutableStateOf(SearchUi())
        private set

    var focusHandled = 0
    /**
     * Every onInput bumps this, and async replies carrying an older value are dropped.
     */
    private var ticket = 0
    private var cancelPending: (() -> Unit)? = null
    private var results: ResultsController? = null
    private var recentLoaded = false
    /** Coincidencias del catálogo local para el tipeo en curso. */
    private var localRows: List<SearchRow> = emptyList()

    private fun line(text: String) = log("OcSearch", text)

    /** Carga las búsquedas recientes una sola vez. */
    fun load() {
        if (recentLoaded) return
        // Set before the async read so a second call made while loading starts no second read.
        recentLoaded = true
        io.execute {
            val recentList = recent.load()
            main.execute {
                ui = ui.copy(recent = recentList)
                line("recent n=${recentList.size}")
            }
        }
    }

    private fun cancel() {
        cancelPending?.invoke()
        cancelPending = null
    }

    fun onInput(text: String) {
        // Cancels the pending server request for the previous text before the ticket moves on.
        cancel()
        // Bumped even for empty or rejected input, so late replies for the earlier text are
        // ignored.
        ticket++
        val norm = normalizeQuery(text)
        if (norm.status == QueryStatus.EMPTY) {
            ui = ui.copy(text = text, status = SuggestStatus.IDLE, suggestions = emptyList(), localFlash = false)
            return
        }
        if (norm.status != QueryStatus.OK) {
            line("skip reason=${norm.status.name}")
            ui = ui.copy(text = text, status = SuggestStatus.IDLE, suggestions = emptyList(), localFlash = false)
            return
        }
        // Sin red: solo responde el catálogo local.
        if (reachability() == Reachability.DOWN) {
            line("skip reason=OFFLINE")
            ui = ui.copy(
                text = text,
                status = SuggestStatus.OFFLINE,
                suggestions = emptyList(),
                localFlash = true,
            )
            // Offline still shows local matches for this ticket.
            askLocal(norm.text, ticket)
            return
        }
        ui = ui.copy(text = text, status = SuggestStatus.LOADING, localFlash = true)
        // Captured so the debounced request and its reply can be checked against later input.
        val t = ticket
        askLocal(norm.text, t)
        // Las sugerencias del servidor salen tras 200 ms sin teclear; el
        // catálogo local responde sin esperarlas.
        cancelPending = schedule(200L, Runnable { fire(norm.text, t) })
    }

    /**
     * Coincidencias del catálogo local, antepuestas a las sugerencias ya
     * mostradas sin reemplazarlas.
     */
    private fun askLocal(query: String, t: Int) {
        // Cleared at once so fire and deliver never reuse the previous text's local matches.
        localRows = emptyList()
        io.execute {
            val rows = localStations.rows(query, 8)
            main.execute {
                // An empty local result leaves the current suggestions untouched.
                if (t != ticket || rows.isEmpty()) return@execute
                localRows = rows
                // Server rows that share id and kind with a local row are dropped. Local rows go
                // first, and the list is capped at 8.
                val rest = ui.suggestions.filter { s -> rows.none { it.id == s.id && it.kind == s.kind } }
                val merged = (rows + rest).take(8)
                ui = ui.copy(
                    status = if (ui.status == SuggestStatus.LOADING) SuggestStatus.LOADING else SuggestStatus.READY,
                    suggestions = merged,
                )
                line("local rows=${rows.size}")
            }
        }
    }

    private fun fire(query: String, t: Int) {
        // The timer has already run, so a later cancel() must not invoke its spent handle.
        cancelPending = null
        if (t != ticket) return // solo responde el último tipeo
        // Checked again because reachability can change during the 200 ms wait.
        if (reachability() == Reachability.DOWN) {
            line("skip reason=OFFLINE")
            ui = ui.copy(
                status = if (localRows.isEmpty()) SuggestStatus.OFFLINE else SuggestStatus.READY,
                suggestions = localRows,
            )
            return
        }
        val req = searchPageRequest(query, SearchTab.ALL) ?: return
        line("ask mode=SUGGEST chars=${query.length} tab=ALL page=1 ticket=$t")
        net.execute {
            val answer = readSearchPage(transport, req, SearchTab.ALL, nowMs, origin)
            main.execute { deliver(t, answer) }
        }
    }

    private fun deliver(t: Int, answer: PageAnswer) {
        val stale = t != ticket
        val page = answer.page
        // Los libros no entran en las sugerencias.
        val rows = page?.rows?.filter { it.kind != ResultKind.BOOK }?.take(8).orEmpty()
        line("answer mode=SUGGEST outcome=${answer.outcome.name} rows=${rows.size} total=${page?.total ?: 0} ms=${answer.ms} stale=$stale")
        // Stale answers are still logged before being discarded.
        if (stale) return
        val local = localRows
        ui = if (answer.outcome == FetchOutcome.OK && answer.page != null) {
            // Filas locales combinadas con las del servidor.
            ui.copy(
                status = SuggestStatus.READY,
                suggestions = mergeStationRows(local, rows).take(8),
            )
        } else if (local.isNotEmpty()) {
            ui.copy(status = SuggestStatus.READY, suggestions = local)
        } else {
            // With no rows at all, only the status changes and the earlier suggestions stay.
            ui.copy(
                status = if (reachability() == Reachability.DOWN) SuggestStatus.OFFLINE else SuggestStatus.UNAVAILABLE,
            )
        }
    }

    /**
     * Going through onInput cancels pending work and bumps the ticket.
     */
    fun clear() = onInput("")

    /**
     * Normaliza la búsqueda y la guarda en recientes.
     * Devuelve la query normalizada, o null si no es válida.
     */
    fun submit(text: String = ui.text): String? {
        val norm = normalizeQuery(text)
        // An invalid submit returns before cancel(), so a pending suggestion request still fires.
        if (norm.status != QueryStatus.OK) return null
        cancel()
        val list = rememberRecent(ui.recent, norm.text)
        ui = ui.copy(recent = list)
        line("recent n=${list.size}")
        // The save runs off the main executor with the list built here.
        io.execute { recent.save(list) }
        return norm.text
    }

    fun clearRecent() {
        ui = ui.copy(recent = emptyList())
        line("recent n=0")
        io.execute { recent.save(emptyList()) }
    }

    fun opened(row: SearchRow) = logOpen(log, row)

    /**
     * El controlador de resultados; se reusa si la query y la pestaña
     * coinciden con las del último.
     */
    fun resultsFor(query: String, tab: SearchTab = SearchTab.ALL): ResultsController {
        val keep = results
        // Compared with initialTab, so switching tabs inside a kept controller does not force a
        // new one.
        if (keep != null && keep.query == query && keep.initialTab == tab) return keep
        val fresh = ResultsController(query, transport, net, main, reachability, nowMs, log, origin, tab, io, localStations, rbFallback)
        results = fresh
        return fresh
    }
}

/** Log tag for search events. */
const val SEARCH_TAG = "OcSearch"

/** Payload-free tap log: kind + whether a native screen opens. */
fun logOpen(log: (String, String) -> Unit, row: SearchRow) =
    log(SEARCH_TAG, "open kind=${row.kind.name} native=${rowScreen(row) != null}")

/**
 * One live leg for the Search page through the transport. A successful exchange whose body
 * does not parse into a page is reported as `DOWN`.
 */
fun readSearchPage(
    transport: SyncTransport,
    request: SyncRequest,
    tab: SearchTab,
    nowMs: () -> Long,
    origin: String,
): PageAnswer {
    // The empty block passes no extra work to the leg; only its outcome, answer and elapsed ms are
    // used below.
    val r = exchangeLeg(transport, request, "SEARCH", nowMs) {}
    val body = r.answer?.body
    val page = if (r.outcome == FetchOutcome.OK && body != null) parseSearchPage(body, origin, tab) else null
    // An OK exchange whose body is missing or fails to parse becomes DOWN, so OK always comes with
    // a page; other outcomes pass through unchanged.
    val out = if (r.outcome == FetchOutcome.OK && page == null) FetchOutcome.DOWN else r.outcome
    return PageAnswer(out, page, r.ms)
}
