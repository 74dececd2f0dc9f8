package com.talsatix.app.radioguide

import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailUi
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.radioguide.GuideDay
import com.talsatix.shared.radioguide.parseRadioGuide
import com.talsatix.shared.radioguide.radioGuideKey
import com.talsatix.shared.radioguide.radioGuideRequest
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport

import java.util.concurrent.Executor

/**
 * Per-day radio-guide navigation state: seven independent [DetailRead]s, one per guide day.
 * Selecting a day opens only that day and closes the others.
 */
class RadioGuideController(
    cache: ScreenCache,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    val nowMs: () -> Long,
    log: (tag: String, line: String) -> Unit,
    origin: String = "https://radio.example",
) {
    /**
     * One read per day index 0..6; ui, select and retry index this list, so any other day throws
     * IndexOutOfBoundsException. Each read trusts a fetched day for freshMs, 120,000 ms, which is two minutes.
     */
    private val reads: List<DetailRead<GuideDay>> = (0..6).map { day ->
        DetailRead(
            TAG, "D$day", cache, transport, io, net, main, nowMs, log,
            key = { radioGuideKey(day) },
            request = { _, etag -> radioGuideRequest(day, etag) },
            parse = { body -> parseRadioGuide(body, origin, day) },
            rows = { it.entries.size },
            freshMs = 120_000L,
        )
    }

    /** The snapshot of [day]. */
    fun ui(day: Int): DetailUi<GuideDay> = reads[day].ui

    /** Select [day]: every other day's view is closed, then [day] is opened. */
    fun select(day: Int) {
        // Closing the other days before opening leaves at most one day open once select returns.
        reads.forEachIndexed { i, r -> if (i != day) r.close() }
        reads[day].open(day.toString())
    }

    /** Close every day's view (screen dispose). */
    fun close() = reads.forEach { it.close() }

    /** Retry [day]'s last failure. */
    fun retry(day: Int) = reads[day].retry()

    /** Forwards a reachability change to every day. */
    fun onReachability(r: Reachability) = reads.forEach { it.onReachability(r) }

    companion object {
        const val TAG = "OcRadioGuide"
    }
}
