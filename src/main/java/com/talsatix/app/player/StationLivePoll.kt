package com.talsatix.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.player.livePollDelayMs
import com.talsatix.shared.station.StationLiveView
import com.talsatix.shared.station.parseStationLive
import com.talsatix.shared.station.stationLiveRequest
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * Polls the live state of the selected station while in the foreground, every [livePollDelayMs],
 * and exposes the parsed [StationLiveView] as observable state.
 *
 * Stale responses ([ticket]) are dropped; a failed fetch counts toward the next delay and keeps the
 * last good view. Fetching runs on [net], state changes on [main], and the next poll is armed
 * through [schedule].
 */
class StationLivePoll(
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    /** Schedules `run` after `ms`; returns a cancel fn. */
    private val schedule: (ms: Long, run: Runnable) -> () -> Unit,
    private val nowMs: () -> Long,
    private val log: (tag: String, msg: String) -> Unit,
) {
    /** The live observable state — null until the first parsed response (or while no station is
     *  selected). */
    var view by mutableStateOf<StationLiveView?>(null)
        private set

    private var id: String? = null
    private var foreground = true
    private var running = false
    /**
     * Generation counter. Every begin and pause bumps it, so older scheduled runs and in-flight
     * replies see a mismatch and do nothing.
     */
    private var ticket = 0
    private var failures = 0
    private var cancel: (() -> Unit)? = null

    /** The last locally read song title and when it changed. */
    private var localTitle: String? = null
    private var titleChangedAt = 0L

    private fun say(line: String) = log(TAG, line)

    /** Station item became the selection. Idempotent for the same id; a switch drops the old
     *  station's view immediately. */
    fun start(id: String) {
        if (id != this.id) {
            // Stop before reassigning, because stop nulls id and invalidates the old station's
            // ticket.
            if (this.id != null) stop(LiveStop.ITEM)
            this.id = id
            view = null
            failures = 0
            localTitle = null
            // While backgrounded only the selection is recorded, and foreground(true) starts
            // polling later.
            if (foreground) begin()
        }
    }

    /** Stops polling; unless backgrounded, also clears the station and its view. */
    fun stop(reason: LiveStop) {
        pause(reason)
        // A background (lifecycle) stop keeps the selection + view so a foreground resume continues
        // polling the same station; any other stop clears it.
        if (reason == LiveStop.BACKGROUND) return
        id = null
        view = null
        failures = 0
        localTitle = null
    }

    /** A locally read song title: records when it changed and, if a poll is waiting, reschedules it
     *  from the new title time. */
    fun localTitle(title: String?) {
        // A repeated title is ignored. A null title clears it without rescheduling, and tick then
        // ignores titleChangedAt.
        if (title == localTitle) return
        localTitle = title
        if (title == null) return
        titleChangedAt = nowMs()
        // Mid-leg, the completion reads the new titleChangedAt itself, so only a pending wait is
        // replaced.
        if (!running || !waiting) return
        cancel?.invoke()
        // Reuses the current ticket rather than bumping it, since this replaces the same
        // generation's wait.
        val t = ticket
        val delay = livePollDelayMs(failures, titleChangedAt, nowMs())
        say("live title nextMs=$delay")
        cancel = schedule(delay, Runnable { if (t == ticket) tick(t) })
    }

    /** Foreground gate: turning on polls at once if a station is set; turning off cancels polling. */
    fun foreground(on: Boolean) {
        if (on == foreground) return
        foreground = on
        // A background pause keeps id and view, so resuming polls the same station.
        if (!on) pause(LiveStop.BACKGROUND)
        else if (id != null) begin()
    }

    private fun begin() {
        running = true
        say("live start")
        // A fresh generation drops any runnable left from an earlier start.
        ticket = (ticket + 1)
        tick(ticket)
    }

    private var waiting = false   // true only while a delay is scheduled (else we're mid-leg)

    private fun pause(reason: LiveStop) {
        cancel?.invoke(); cancel = null
        waiting = false
        // Bumped even when not running, so any pending completion is always invalidated.
        ticket += 1          // an in-flight leg's completion sees a stale ticket and drops
        if (!running) return
        running = false
        say("live stop reason=${reason.name}")
    }

    private fun tick(gen: Int) {
        // With no station or request the chain ends, and nothing is rescheduled until begin runs
        // again.
        val station = id ?: return
        val leg = stationLiveRequest(station) ?: return
        waiting = false
        net.execute {
            val done = exchangeLeg(transport, leg, "LIVE",
                nowMs,
            ) { say(it) }
            val body = done.answer?.body
            val parsed = if (done.outcome == FetchOutcome.OK && body != null)
                parseStationLive(body, "https://radio.example", station) else null
            // An OK reply that fails to parse counts as DOWN, so failures grow and the last view
            // stays.
            val outcome = if (done.outcome == FetchOutcome.OK && parsed == null) FetchOutcome.DOWN
                          else done.outcome
            main.execute {
                if (gen != ticket) { say("drop leg=LIVE stale=true"); return@execute }
                // On failure view is left as is, keeping the last good value.
                if (outcome == FetchOutcome.OK) { view = parsed; failures = 0 }
                else failures += 1
                val delay = livePollDelayMs(failures, if (localTitle != null) titleChangedAt else null, nowMs())
                say("live tick outcome=${outcome.name} onAir=${if (view?.onAir != null) 1 else 0} recent=${view?.recent?.size ?: 0} nextMs=$delay")
                waiting = true
                // Rescheduled under the same gen, so a later pause or begin cancels it via the
                // ticket check.
                cancel = schedule(delay, Runnable { if (gen == ticket) tick(gen) })
            }
        }
    }

    private companion object { const val TAG = "OcNowPlaying" }
}
