package com.talsatix.app.music

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.music.LiveStation
import com.talsatix.shared.music.artistLiveRequest
import com.talsatix.shared.music.parseArtistLive
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * The Artist screen's live stations rail.
 *
 * It fetches on open, and again when returning to the foreground more than [RESUME_AFTER_MS]
 * after the last answer. A tap only logs a line.
 *
 * Any failure — a network error, a non-OK answer, or an unparsable body — empties the rail;
 * that is never an error state for the screen.
 *
 * This leg keeps its own ticket and answer timestamp, separate from the page read.
 *
 * PREFETCH: a warm answer for a key is kept and consumed by an open with the same key when it
 * is still within [RESUME_AFTER_MS].
 */
class ArtistLiveRead(
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val origin: String = "https://streamsite.example",
) {
    /** The rail's stations (empty hides the rail). */
    var stations: List<LiveStation> by mutableStateOf(emptyList())
        private set

    /** The live key in play (null before an open, and after a close). */
    private var key: String? = null

    /** The leg's ticket — bumped by every reset and fetch; stale answers are dropped. */
    private var ticket = 0

    /** True while a fetch is in flight. */
    private var inFlight = false

    /** When the last answer (any outcome) landed. */
    private var answeredAt: Long? = null

    /**
     * Starts visible, so a first foreground(true) is ignored.
     */
    private var foreground = true

    /**
     * Warm stations for a key, consumed by an open with the same key.
     */
    private var preloaded: Preloaded? = null
    /**
     * Not cleared by reset, so a close does not cancel a warm already in flight.
     */
    private var preInFlight = false

    private fun say(line: String) {
        log(TAG, line)
    }

    fun open(liveKey: String?) {
        // A missing or malformed live key opens nothing. A repeat open of the same key is a no-op.
        val usable = liveKey?.takeIf { artistLiveRequest(it) != null }
        // Only a repeat of the same usable key is a no-op; an unusable key still resets and
        // empties a rail that was showing.
        if (usable == key && usable != null) return
        reset()
        say("live open key=" + (if (usable != null) 1 else 0))
        if (usable == null) return
        key = usable

        // A prefetched answer for this key, still fresh, is used directly and stamped with its
        // original answer time.
        val pre = preloaded
        // Cleared on every open, so a warm for another key is discarded rather than kept.
        preloaded = null
        // Example: warmed at 1_000 and opened at 61_000 gives a gap of 60_000, which is within the
        // window and reused; at 61_001 it is fetched.
        if (pre != null && pre.key == usable && nowMs() - pre.at <= RESUME_AFTER_MS) {
            // Keeping the original time makes the resume window count from when the warm landed,
            // not from the open.
            answeredAt = pre.at
            stations = pre.stations
            say("live answer outcome=OK stations=${pre.stations.size} via=PRELOAD")
            return
        }
        fetch(LiveVia.OPEN)
    }

    /** Warm the stations for a key, unless it is the current key or a fresh warm already exists. */
    fun prefetch(liveKey: String?) {
        val k = liveKey?.takeIf { artistLiveRequest(it) != null } ?: return
        val request = artistLiveRequest(k) ?: return
        // Only one warm runs at a time; a prefetch made while another is in flight is dropped.
        if (k == key || preInFlight) return
        preloaded?.let { existing ->
            if (existing.key == k && nowMs() - existing.at <= RESUME_AFTER_MS) return // a fresh warm already waits
        }

        preInFlight = true
        net.execute {
            val result = exchangeLeg(transport, request, "LIVE", nowMs) { line -> say(line) }
            val answer = result.answer
            val body = answer?.body
            val stations = if (result.outcome == FetchOutcome.OK && body != null) {
                parseArtistLive(body, origin, k)
            } else null
            main.execute {
                preInFlight = false
                // No ticket check here; if this key was opened meanwhile, the open's own fetch
                // wins and the warm is thrown away.
                if (stations != null && k != key) preloaded = Preloaded(k, nowMs(), stations)
            }
        }
    }

    /** Stop, forget the key, empty the rail. */
    fun close() = reset()

    /** The rail's only interaction: log the tap. */
    fun tapped(station: LiveStation) {
        say("live tap station=${station.id}")
    }

    /** Visibility transition: returning visible after [RESUME_AFTER_MS] refetches. */
    fun foreground(on: Boolean) {
        if (on == foreground) return
        foreground = on
        // Skipped while a fetch is in flight or before any answer, since answeredAt is null until
        // one lands.
        if (on && key != null && !inFlight) {
            val t = answeredAt
            // Strictly greater: answered at 0, resuming at 60_000 keeps the rail and 60_001
            // refetches.
            if (t != null && nowMs() - t > RESUME_AFTER_MS) fetch(LiveVia.RESUME)
        }
    }

    private fun reset() {
        // Bumping the ticket makes any answer still in flight land as stale.
        ticket += 1
        key = null
        // The abandoned task may still be running; its answer is dropped by the ticket, so the leg
        // is idle.
        inFlight = false
        answeredAt = null
        stations = emptyList()
    }

    private fun fetch(via: LiveVia) {
        val k = key ?: return
        val request = artistLiveRequest(k) ?: return
        ticket += 1
        val t = ticket
        inFlight = true
        net.execute {
            val result = exchangeLeg(transport, request, "LIVE", nowMs) { line -> say(line) }
            val answer = result.answer
            val body = answer?.body
            val parsed = if (result.outcome == FetchOutcome.OK && body != null) {
                parseArtistLive(body, origin, k)
            } else null

            // An OK answer that does not parse counts as DOWN; any non-OK outcome empties the rail.
            val outcome = if (result.outcome == FetchOutcome.OK && parsed == null) FetchOutcome.DOWN
                          else result.outcome
            main.execute {
                // A stale answer leaves inFlight and answeredAt alone, because the newer fetch
                // owns them.
                if (t != ticket) { say("live drop stale=true"); return@execute }
                inFlight = false
                // Stamped for every outcome, so a failed answer also waits the full window before
                // a resume refetch.
                answeredAt = nowMs()
                stations = if (outcome == FetchOutcome.OK) parsed ?: emptyList() else emptyList()
                say("live answer outcome=${outcome.name} stations=${stations.size} via=${via.name}")
            }
        }
    }

    private class Preloaded(val key: String, val at: Long, val stations: List<LiveStation>)

    companion object {
        const val TAG = "OcArtist"

        /** The warm-and-resume window: refetch after more than 60s, reuse a warm answer within it. */
        const val RESUME_AFTER_MS = 60_000L
    }
}
