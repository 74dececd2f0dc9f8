package com.talsatix.app.web

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.web.AppWebWire
import java.util.concurrent.Executor

/**
 * Owns the app-web session cookie. It is minted on [io] and dropped at app
 * launch ([start]) and on every [reset]; each step is logged in the same
 * grammar so the session's history can be read from the log.
 *
 * Renews silently near expiry and tells arrival watchers when a fresh session
 * lands — the member page uses it to upgrade a guest load to a signed-in one.
 *
 * Mint answers are handled on [main].
 */
class AppWebSession(
    private val transport: SyncTransport,
    private val account: () -> AccountId?,
    private val io: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val jar: WebJar,
    private val timer: WebTimer,
    private val log: (String) -> Unit,
) {
    private val listeners = ArrayList<() -> Unit>()
    private val arrivals = ArrayList<() -> Unit>()
    /** Hook for fresh-session moments; returns the unhook. */
    fun onArrival(l: () -> Unit): () -> Unit { arrivals.add(l); return { arrivals.remove(l) } }

    /** Set when the minter reports the feature disabled — until retry or reset. */
    var isDisabled = false
        private set
    private var liveUntilMs = 0L     // a session we trust right now
    /** Short failure backoff: failure loops must not hot-loop. */
    private var backoffUntilMs = 0L

    /** Bumped on every reset so a slow in-flight mint answer for a dead account
     *  can never land. */
    private var generation = 0
    private var inFlight: MutableList<(WebSessionOutcome) -> Unit>? = null

    /** Whether the page is on screen; renew and retry timers only run while it is. */
    private var shown = false
    private var cancelRenew: (() -> Unit)? = null
    private var cancelRetry: (() -> Unit)? = null
    private var started = false

    /** Drops any session at app launch. Idempotent — a recreate must not drop
     *  the session again. */
    fun start() {
        if (started) return
        started = true
        jar.dropSession()
        log("session start dropped=1")
    }

    /**
     * A session counts as live only while more than MIN_LEFT_MS remains: one expiring at 10:00
     * stops being live at 9:58, so a page never starts on a cookie about to lapse.
     */
    fun isLive(): Boolean = nowMs() < liveUntilMs - MIN_LEFT_MS

    /**
     * Readiness, minting off-main if needed. [force] = renewal / retry (a live
     * session is NOT reused). [done] is called directly when no mint is
     * needed, otherwise on [main] once the mint settles.
     */
    fun ensure(force: Boolean = false, done: (WebSessionOutcome) -> Unit) {
        if (isDisabled) { done(WebSessionOutcome.DISABLED); return }
        if (!force && isLive()) { done(WebSessionOutcome.READY); return }
        if (nowMs() < backoffUntilMs) { done(WebSessionOutcome.UNAVAILABLE); return }
        // Concurrent callers join the pending mint instead of starting another; all of them are
        // settled together with its one outcome.
        inFlight?.let { it.add(done); return }
        inFlight = mutableListOf(done)
        // Captured before going off-main so an answer that returns after a reset is recognised as
        // stale.
        val mine = generation
        io.execute {
            val who = account()
            // Even the signed-out outcome is delivered on main, so waiters are always called on
            // one thread.
            if (who == null) { main.execute { settle(mine, WebSessionOutcome.SIGNED_OUT) }; return@execute }
            val answer = try {
                transport.exchange(AppWebWire.mintRequest(who))
            } catch (_: Exception) {
                null
            }
            main.execute {
                // A thrown exchange (null answer) is treated the same as a Failed mint.
                val mint = answer?.let { AppWebWire.readMint(it, nowMs()) } ?: AppWebWire.Mint.Failed
                onAnswer(mine, mint)
            }
        }
    }

    private fun settle(mine: Int, outcome: WebSessionOutcome) {
        if (mine != generation) return
        val waiting = inFlight ?: return
        inFlight = null
        for (done in waiting) done(outcome)
    }

    private fun onAnswer(mine: Int, mint: AppWebWire.Mint) {
        // Stale answer: this settle is a no-op because reset already failed the waiters with
        // UNAVAILABLE; only the cookie write is skipped.
        if (mine != generation) { settle(mine, WebSessionOutcome.UNAVAILABLE); return }
        when (mint) {
            is AppWebWire.Mint.Ok -> jar.set(AppWebWire.cookieText(mint.session)) { ok ->
                if (mine != generation) { settle(mine, WebSessionOutcome.UNAVAILABLE); return@set }
                if (ok) {
                    // Read before liveUntilMs moves: a renewal of a still-live session is not an
                    // arrival, while a first mint or one after expiry or reset is.
                    val arrived = !isLive()   // new arrival (first or after expiry)
                    cancelRetry?.invoke(); cancelRetry = null
                    liveUntilMs = mint.session.expiresAtMs
                    log("session mint result=OK maxAge=${mint.session.maxAgeSeconds}")
                    scheduleRenew()
                    settle(mine, WebSessionOutcome.READY)
                    if (arrived) {
                        log("session arrived")
                        // Iterates a copy so a watcher may unhook itself while being called.
                        for (a in arrivals.toList()) a()
                    }
                } else {
                    // The jar could not keep the cookie: back off before the
                    // next mint.
                    log("session mint result=JAR_REFUSED")
                    backoffUntilMs = nowMs() + FAIL_BACKOFF_MS
                    settle(mine, WebSessionOutcome.UNAVAILABLE)
                    scheduleRetry(FAIL_RETRY_MS)
                }
            }
            AppWebWire.Mint.Disabled -> {
                // ensure answers DISABLED without minting until the retry timer or a reset clears
                // this.
                isDisabled = true
                log("session mint result=DISABLED")
                settle(mine, WebSessionOutcome.DISABLED)
                scheduleRetry(DISABLED_RETRY_MS)
            }
            AppWebWire.Mint.Revoked -> {
                log("session mint result=REVOKED")
                settle(mine, WebSessionOutcome.UNAVAILABLE)
                // Waiters are settled before reset bumps the generation; reset then clears every
                // cookie and timer without telling reset listeners.
                reset("MINT_401", notify = false)
            }
            is AppWebWire.Mint.RateLimited -> {
                // Retry-After in seconds, clamped: none gives 60, 0 gives 1, 7200 gives 3600.
                val wait = (mint.retryAfterSeconds ?: DEFAULT_RATE_WAIT_S).coerceIn(1, MAX_RATE_WAIT_S)
                backoffUntilMs = nowMs() + wait * 1000
                log("session mint result=RATE wait=$wait")
                settle(mine, WebSessionOutcome.UNAVAILABLE)
                scheduleRetry(wait * 1000)
            }
            AppWebWire.Mint.Failed -> {
                backoffUntilMs = nowMs() + FAIL_BACKOFF_MS
                log("session mint result=FAILED")
                settle(mine, WebSessionOutcome.UNAVAILABLE)
                scheduleRetry(FAIL_RETRY_MS)
            }
        }
    }

    /** Page visibility: renewal lives exactly as long as there is something
     *  on screen to consume it. Showing an unavailable page resumes the retry. */
    fun pageShown(member: Boolean) {
        shown = member
        if (member) {
            // scheduleRenew clears both timers, so cancelRetry is always null at the retry check
            // below and any retry is rebuilt there.
            scheduleRenew()
            // Resume a backed-off retry, but never before the backoff clears:
            // a show inside an active failure window must not re-hammer the
            // mint endpoint.
            if (!isLive() && cancelRetry == null && (isDisabled || backoffUntilMs != 0L)) {
                // Waits out the rest of the backoff but at least FAIL_RETRY_MS: 5 s of backoff
                // left gives 30 s, 3000 s left gives 3000 s.
                scheduleRetry(
                    if (isDisabled) DISABLED_RETRY_MS
                    else maxOf(backoffUntilMs - nowMs(), FAIL_RETRY_MS),
                )
            }
        } else cancelTimer()
    }

    private fun cancelTimer() {
        cancelRenew?.invoke(); cancelRenew = null
        cancelRetry?.invoke(); cancelRetry = null
    }

    private fun scheduleRetry(delayMs: Long) {
        cancelRetry?.invoke(); cancelRetry = null
        // No timer runs while hidden.
        if (!shown) return   // pageShown resumes it when the page comes back
        val mine = generation
        // Never fires sooner than one second.
        cancelRetry = timer.after(maxOf(delayMs, 1_000)) {
            cancelRetry = null
            if (mine == generation && shown) {
                log("session retry")
                // Cleared so ensure does not short-circuit on the state this retry exists to
                // leave.
                isDisabled = false
                backoffUntilMs = 0
                ensure(force = true) {}
            }
        }
    }

    private fun scheduleRenew() {
        cancelTimer()
        // Nothing to renew without a session, while hidden, or while disabled.
        if (!shown || liveUntilMs == 0L || isDisabled) return
        // A session expiring in 60 minutes renews in 50; one with under 10 minutes left renews
        // after 1 second.
        val delay = maxOf((liveUntilMs - RENEW_LEAD_MS) - nowMs(), MIN_RENEW_WAIT_MS)
        val mine = generation
        cancelRenew = timer.after(delay) {
            cancelRenew = null
            if (mine == generation && shown) {
                log("session renew")
                ensure(force = true) {}
            }
        }
    }

    /**
     * Forgets the session, fails any waiting callers, clears every web cookie
     * and, if [notify], tells the reset listeners.
     */
    fun reset(reason: String, notify: Boolean = true) {
        // Bumped first so pending timers and in-flight answers of the old session are ignored.
        generation++
        inFlight?.let { waiting ->
            inFlight = null
            for (done in waiting) done(WebSessionOutcome.UNAVAILABLE)
        }
        liveUntilMs = 0
        isDisabled = false
        backoffUntilMs = 0
        cancelTimer()
        // Clears every web cookie, not only the session one.
        jar.clearAll()
        log("session reset reason=$reason")
        if (notify) for (l in listeners.toList()) l()
    }

    fun onReset(l: () -> Unit): () -> Unit { listeners.add(l); return { listeners.remove(l) } }

    companion object {
        /** Renew this long before the session expires. */
        const val RENEW_LEAD_MS = 10 * 60_000L

        /** A session with less than this left does not count as live. */
        const val MIN_LEFT_MS = 2 * 60_000L
        const val MIN_RENEW_WAIT_MS = 1_000L
        const val FAIL_BACKOFF_MS = 15_000L
        const val FAIL_RETRY_MS = 30_000L
        const val DISABLED_RETRY_MS = 5 * 60_000L
        const val DEFAULT_RATE_WAIT_S = 60L
        const val MAX_RATE_WAIT_S = 60L * 60L
    }
}
