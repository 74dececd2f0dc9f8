/*
 * Keeps one DetailRead for each chart kind and window pair. Each read gets its own cache key,
 * request builder, parser, row counter and refresh interval. Callers read a pair's UI state
 * through ui and switch pairs with select. retry forwards to one read, while close and
 * onReachability forward to all of them. select closes every other pair's read before opening the
 * chosen one.
 */
package com.talsatix.app.music

import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailUi
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.music.ChartKind
import com.talsatix.shared.music.ChartPage
import com.talsatix.shared.music.ChartWindow
import com.talsatix.shared.music.chartsKey
import com.talsatix.shared.music.chartsRequest
import com.talsatix.shared.music.parseCharts
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** Charts dispatch: one independent read per chart kind and window. Selecting one pair
 *  closes the reads of every other pair. */
class ChartsController(
    cache: ScreenCache,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    nowMs: () -> Long,
    log: (String, String) -> Unit,
    origin: String = "https://musicapp.example",
) {
    /**
     * The map is built from every kind crossed with every window, so getValue finds any pair. A
     * DAY read is labelled with the bare kind name, and any other window adds a _WEEK suffix: kind
     * X with WEEK becomes X_WEEK.
     */
    private val reads = ChartKind.entries.flatMap { kind -> ChartWindow.entries.map { kind to it } }
        .associateWith { (kind, window) ->
            DetailRead(
                TAG,
                if (window == ChartWindow.DAY) kind.name else "${kind.name}_WEEK",
                cache, transport, io, net, main, nowMs, log,
                { _ -> chartsKey(kind, window) },
                { _, etag -> chartsRequest(kind, window, etag) },
                { parseCharts(it, origin) },
                { it.rows.size },
                // 6 h for weekly charts, 2 min otherwise
                if (window == ChartWindow.WEEK) 21_600_000L else 120_000L,
            )
        }

    fun ui(kind: ChartKind, window: ChartWindow = ChartWindow.DAY): DetailUi<ChartPage> =
        reads.getValue(kind to window).ui

    fun select(kind: ChartKind, window: ChartWindow = ChartWindow.DAY) {
        reads.forEach { (k, r) -> if (k != (kind to window)) r.close() }
        // The read is opened with the kind's wire value. The window reaches the request only
        // through the key and request lambdas.
        reads.getValue(kind to window).open(kind.wire)
    }

    fun close() = reads.values.forEach { it.close() }
    fun retry(kind: ChartKind, window: ChartWindow = ChartWindow.DAY) { reads.getValue(kind to window).retry() }
    fun onReachability(r: Reachability) = reads.values.forEach { it.onReachability(r) }

    companion object {
        const val TAG = "OcCharts"
    }
}
