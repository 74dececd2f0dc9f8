package com.talsatix.app.search

import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.search.parseSearchPage
import com.talsatix.shared.search.rowScreen
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport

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
