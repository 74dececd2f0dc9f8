package com.talsatix.app.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.FetchResult
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.needsRefresh
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * Reads one detail screen cache-first, then revalidates it over the network.
 */
class DetailRead<T>(
    /** The log tag for this screen's `read` and `view` events. */
    private val tag: String,
    /** The detail screen's leg name, used in exchanges and log lines. */
    private val leg: String,
    private val cache: ScreenCache,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (tag: String, message: String) -> Unit,
    private val key: (String) -> String,
    /** null when the argument cannot form a request, decided before anything touches the network. */
    private val request: (arg: String, etag: String?) -> SyncRequest?,
    private val parse: (String) -> T?,
    /** How many rows the data holds, for the `view` log line. */
    private val rows: (T) -> Int,
    /** How long a fetched screen is trusted before the network is asked again. */
    private val freshMs: Long = 120_000L,
) {
    var ui: DetailUi<T> by mutableStateOf(DetailUi())
        private set

    private var arg: String? = null
    /** Bumped when the shown argument changes, so a late read of the previous one cannot
     *  paint over the current one. */
    private var ticket = 0
    private var value: T? = null
    private var read = false
    private var inFlight = false
    private var held: StoredScreen? = null
    private var lastDownAt: Long? = null
    private var offline = false
    private var refused = false
    private var missing = false
    private var badArg = false

    /** A canned answer used instead of [exchangeLeg] whenever it returns one. */
    @Volatile
    var fixture: ((arg: String) -> FixtureAnswer?)? = null

    /** Called after every publish of [ui]. */
    var onPublish: (() -> Unit)? = null

    /** Keys being prefetched; true when the same key was asked for again meanwhile. */
    private val prefetching = mutableMapOf<String, Boolean>()

    /** Callbacks from repeat asks for a key in flight, handed to its replay. */
    private val prefetchWaiters = mutableMapOf<String, MutableList<(T) -> Unit>>()

    private fun say(line: String) = log(tag, line)

    /** Warms the cache for [target] ahead of [open]; [then] gets the value while [target]
     *  is not the open one. */
    fun prefetch(target: String, then: ((T) -> Unit)? = null) {
        // The open argument is already being read by [open].
        if (target == this.arg) return
        request(target, null) ?: return
        val k = key(target)
        // A repeat ask while this key is in flight is remembered and replayed once, in
        // [prefetchDone].
        if (k in prefetching) {
            prefetching[k] = true
            then?.let { prefetchWaiters.getOrPut(k) { mutableListOf() }.add(it) }
            return
        }
        prefetching[k] = false
        io.execute {
            val stored = cache.read(k)
            val cached = stored?.let { parse(it.body) }
            main.execute {
                // The open argument may have changed meanwhile, so [then] only fires for one still
                // not shown.
                if (cached != null && target != this.arg) then?.invoke(cached)
                if (cached == null && target != this.arg) {
                    val r = request(target, null)
                    if (r == null) {
                        prefetchDone(target, k)
                    } else net.execute {
                        val first = fixtureResult(target) ?: exchangeLeg(transport, r, leg, nowMs) { say(it) }
                        val body = first.answer?.body
                        val parsed = if (first.outcome == FetchOutcome.OK && body != null) parse(body) else null
                        // Only an OK that parses is cached.
                        if (parsed != null) io.execute { cache.put(k, first.answer?.etag, body ?: "") }
                        main.execute {
                            if (parsed == null) {
                                say("prefetch leg=$leg outcome=${first.outcome.name}")
                            } else if (target != this.arg) then?.invoke(parsed)
                            prefetchDone(target, k)
                        }
                    }
                } else prefetchDone(target, k)
            }
        }
    }

    private fun prefetchDone(target: String, k: String) {
        // The entry is true only if someone asked again meanwhile; the key is freed before the
        // replay.
        val pending = prefetching.remove(k) == true
        val waiters = prefetchWaiters.remove(k)
        if (pending) prefetch(target, waiters?.let { w -> { v: T -> w.forEach { it(v) } } })
    }

    fun open(target: String) {
        if (target == arg) return
        // Bumping the ticket makes any read still running for the previous argument drop its
        // result.
        ticket++
        arg = target
        value = null
        read = false
        // Cleared so [ensure] starts for the new argument even while the previous one is still
        // running; that result is dropped by the ticket.
        inFlight = false
        held = null
        lastDownAt = null
        offline = false
        refused = false
        missing = false
        // A bad argument goes straight to NOT_FOUND and never reaches the cache or network.
        badArg = request(target, null) == null
        publish()
        if (!badArg) ensure(ticket, target)
    }

    /** Leaving the detail screen cancels whatever is still in flight by no longer listening, and
     *  drops the last value, so nothing shows it once another subject is read. */
    fun close() {
        ticket++
        arg = null
        value = null
        ui = DetailUi()
    }

    /** Clears the last failure and asks again. */
    fun retry() {
        val a = arg ?: return
        if (badArg) return
        lastDownAt = null
        offline = false
        refused = false
        missing = false
        ensure(ticket, a)
        // Published without the `view` line, because the state mostly switches to LOADING.
        publish(log = false)
    }

    /** Asks again when the device comes online. A revalidation in flight is not cancelled;
     *  [ensure] declines to stack a second one. */
    fun onReachability(reachability: Reachability) {
        val a = arg ?: return
        if (reachability == Reachability.ONLINE && !badArg) {
            lastDownAt = null
            ensure(ticket, a)
        }
    }

    private fun dropped() {
        say("drop leg=$leg stale=true")
    }

    private fun ensure(t: Int, a: String) {
        // At most one read or revalidation runs at a time per open argument.
        if (inFlight) return
        inFlight = true
        // The cache is read once per open; later calls go straight to the network check.
        if (read) {
            revalidate(t, a)
            return
        }
        // 1. Read the cached screen first.
        io.execute {
            val stored = cache.read(key(a))
            val cached = stored?.let { parse(it.body) }
            main.execute {
                if (t != ticket) {
                    dropped()
                    return@execute
                }
                read = true
                val hit = stored != null && cached != null
                // Age in whole seconds, clamped at 0 if the clock moved back; stored 90,500 ms ago
                // gives 90.
                val ageS = stored?.let { ((nowMs() - it.storedAtMs) / 1000).coerceAtLeast(0) } ?: 0
                say("read leg=$leg source=${if (hit) "CACHE" else "NONE"} ageS=${if (hit) ageS else 0}")
                if (stored != null && cached != null) adopt(stored, cached)
                revalidate(t, a)
            }
        }
    }

    private fun adopt(stored: StoredScreen, parsed: T?) {
        held = stored
        value = parsed
        publish()
    }

    // 2. Revalidate, but only when the held screen needs a refresh.
    private fun revalidate(t: Int, a: String) {
        // Nothing is fetched, but publishing still ends the LOADING state.
        if (!needsRefresh(held, nowMs(), lastDownAt, freshMs)) {
            inFlight = false
            publish()
            return
        }
        val r = request(a, held?.etag)
        if (r == null) {
            inFlight = false
            return
        }
        net.execute {
            val first = fixtureResult(a) ?: exchangeLeg(transport, r, leg, nowMs) { say(it) }
            val body = first.answer?.body
            val parsed = if (first.outcome == FetchOutcome.OK && body != null) parse(body) else null
            // An OK that does not parse counts as DOWN and is not cached.
            val outcome = if (first.outcome == FetchOutcome.OK && parsed == null) FetchOutcome.DOWN else first.outcome
            if (outcome == FetchOutcome.OK) io.execute { cache.put(key(a), first.answer?.etag, body ?: "") }
            // 0 means no HTTP answer arrived; [finish] treats that as offline.
            val status = first.answer?.status ?: 0
            main.execute {
                if (t != ticket) {
                    dropped()
                    return@execute
                }
                finish(a, outcome, status, first.answer?.etag, body, parsed)
            }
        }
    }

    /** The [fixture]'s answer for [a] as a fetch result, or null when there is none. */
    private fun fixtureResult(a: String): FetchResult? {
        val canned = fixture?.invoke(a) ?: return null
        say("read leg=$leg source=FIXTURE status=${canned.status}")
        val outcome = when (canned.status) {
            // 200 maps to OK, 404 to REFUSED, and every other status to DOWN.
            200 -> FetchOutcome.OK; 404 -> FetchOutcome.REFUSED; else -> FetchOutcome.DOWN
        }
        return FetchResult(outcome, SyncAnswer.Http(canned.status, "application/json", null, null, canned.body), 0)
    }

    /** Applies a settled revalidation to the held screen and the failure flags. */
    private fun finish(a: String, outcome: FetchOutcome, status: Int, etag: String?, body: String?, parsed: T?) {
        val now = nowMs()
        when (outcome) {
            FetchOutcome.OK -> {
                lastDownAt = null
                offline = false
                refused = false
                missing = false
                // A parsed OK always had a body, so the empty fallback is never stored.
                val keep = body ?: ""
                adopt(StoredScreen(etag, keep, now), parsed)
            }
            FetchOutcome.NOT_MODIFIED -> {
                lastDownAt = null
                offline = false
                refused = false
                // The held screen stays; only its stored time moves forward.
                held = held?.copy(storedAtMs = now)
                // Rewrites the cached copy so the next launch sees the refreshed screen.
                held?.let { h -> io.execute { cache.put(key(a), h.etag, h.body) } }
            }
            FetchOutcome.DOWN -> {
                lastDownAt = now
                // No status means the device could not reach the server; any status means the
                // server answered badly.
                offline = status == 0
                refused = status != 0
                missing = false
            }
            FetchOutcome.REFUSED -> {
                lastDownAt = now
                offline = false
                // Only a 404 shows NOT_FOUND; other refusals show UNAVAILABLE.
                missing = status == 404
                refused = true
            }
        }
        inFlight = false
        publish()
    }

    /**
     * Order matters: a held value wins over any failure flag, so an older screen stays visible
     * when offline or refused.
     */
    private fun state(): DetailState = when {
        value != null -> DetailState.OK
        badArg -> DetailState.NOT_FOUND
        missing -> DetailState.NOT_FOUND
        // Before the first cache read or during a fetch, loading hides any earlier failure.
        !read || inFlight -> DetailState.LOADING
        offline -> DetailState.OFFLINE
        refused -> DetailState.UNAVAILABLE
        else -> DetailState.LOADING
    }

    private fun publish(log: Boolean = true) {
        val next = DetailUi(state(), value)
        ui = next
        onPublish?.invoke()
        if (log) say("view leg=$leg rows=${value?.let { rows(it) } ?: 0} state=${next.state.name} stale=false")
    }
}
