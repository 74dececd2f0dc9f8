package com.talsatix.app.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.clip.ClipList
import com.talsatix.shared.clip.clipListRequest
import com.talsatix.shared.clip.parseClipList
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * ClipsController — loads the account's clip list over [SyncTransport].
 *
 * The screen shows its own per-account cached page while the fetch runs, an
 * answer only lands if its account is still the current one, and a failed
 * fetch never clears rows that are already on screen.
 *
 * @param store         the process-wide [LocalStore], resolved per use.
 * @param account       the account that is current right now, resolved per use.
 * @param transport     the one way to reach the server.
 * @param io            off-main worker for the LocalStore work.
 * @param net           off-main worker for the transport — a leg RUNS on it.
 * @param main          delivers into Compose state.
 * @param nowMs         the wall clock handed to the leg.
 * @param reachability  whether the server can be reached right now.
 * @param locale        the locale the cached screen is stored under.
 * @param origin        the server origin clip links are resolved against.
 * @param log           `(tag, message)` line sink, tagged [TAG] at the call site.
 */
class ClipsController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val reachability: () -> Reachability,
    private val locale: String,
    private val origin: String = "https://media.example",
    private val log: (String, String) -> Unit = { _, _ -> },
) {
    /** What the screen renders. Observable by Compose. */
    var state by mutableStateOf<ClipsState>(ClipsState.Loading)
        private set

    private var loadedFor: AccountId? = null
    private var ticket = 0
    private var moreBusy = false

    /**
     * Screen appeared. Shows the cached page at once, then fetches the first
     * page unless offline. A device-local account has no server-side rows, so
     * it is a guest.
     */
    fun open() {
        // Each open takes a new ticket; any callback carrying an older ticket is dropped on
        // arrival, so only the latest open can write state.
        val t = ++ticket
        // A fresh open may page again even if an older "load more" is still in flight.
        moreBusy = false
        io.execute {
            val owner = account()
            // The device-local account has no server rows, so it shows Guest without reading the
            // cache or fetching.
            if (owner == AccountId.DEVICE) {
                main.execute {
                    if (t != ticket) return@execute
                    loadedFor = null
                    state = ClipsState.Guest
                    say("SIGNED_OUT", 0, more = false, cached = false)
                }
                return@execute
            }
            // Read and parse the cached page off the main thread.
            val cache = runCatching { store().readScreen(owner, "library.clips", locale) }
                .getOrNull()
                ?.let { parseClipList(it.body, origin) }
            main.execute {
                if (t != ticket) return@execute
                // Already showing this account's fetched rows; nothing to redo.
                if (loadedFor == owner && state is ClipsState.Rows && (state as ClipsState.Rows).cached.not()) {
                    return@execute
                }
                loadedFor = owner
                // Cached rows render at once, marked cached; with no cache the screen stays
                // Loading until the fetch answers.
                state = if (cache != null) ClipsState.Rows(cache.rows, cache.nextCursor, true) else ClipsState.Loading
                // Offline skips the fetch: cached rows stay on screen, and an empty screen becomes
                // Unavailable.
                if (reachability() == Reachability.DOWN) {
                    finishFailed(cache?.rows?.size, "DOWN", cached = cache != null, more = cache?.nextCursor != null)
                    return@execute
                }
                // The leg blocks on the wire; main must not.
                net.execute { fetchFirst(t, owner, hadCache = cache != null, cache = cache) }
            }
        }
    }

    /** Runs on [net]; the answer lands only if [owner] is still the current account. */
    private fun fetchFirst(t: Int, owner: AccountId, hadCache: Boolean, cache: ClipList?) {
        val r = exchangeLeg(transport, clipListRequest(owner, cursor = null), "clips", nowMs) {}
        val parsed = if (r.outcome == FetchOutcome.OK) r.answer?.body?.let { parseClipList(it, origin) } else null
        if (parsed == null) {
            io.execute {
                // The account is re-read on io; if it changed during the fetch, the failure is not
                // reported.
                if (account() != owner) return@execute
                main.execute {
                    if (t != ticket) return@execute
                    // A parse failure on an OK outcome logs FAILED; any other outcome logs DOWN.
                    finishFailed(
                        cache?.rows?.size,
                        if (r.outcome == FetchOutcome.OK) "FAILED" else "DOWN",
                        hadCache,
                        cache?.nextCursor != null,
                    )
                }
            }
            return
        }
        io.execute {
            if (account() != owner) return@execute
            // parsed is non-null only when answer had a body, so answer is set here. A failed
            // cache write is swallowed and the fresh rows still render.
            runCatching { store().putScreen(owner, "library.clips", locale, r.answer?.etag, r.answer!!.body) }
            main.execute {
                if (t != ticket) return@execute
                // Not a union with the cache: the server's ORDER is the screen.
                state = ClipsState.Rows(parsed.rows, parsed.nextCursor, cached = false)
                say("OK", parsed.rows.size, parsed.nextCursor != null, cached = false)
            }
        }
    }

    private fun finishFailed(rows: Int?, result: String, cached: Boolean, more: Boolean) {
        // Keep cached rows on screen; only an empty screen turns unavailable.
        if (!cached) state = ClipsState.Unavailable
        say(result, rows ?: 0, more, cached)
    }

    /** Load more rows. No-op on guest/unavailable and while a page is in flight. */
    fun more() {
        val s = state as? ClipsState.Rows ?: return
        val cursor = s.nextCursor ?: return
        if (moreBusy) return
        moreBusy = true
        // The ticket is captured, not bumped, so an open() while the page is in flight discards
        // this page.
        val t = ticket
        io.execute {
            val owner = account()
            if (owner == AccountId.DEVICE) {
                main.execute { moreBusy = false }
                return@execute
            }
            net.execute {
                val r = exchangeLeg(transport, clipListRequest(owner, cursor), "clips", nowMs) {}
                val page = if (r.outcome == FetchOutcome.OK) r.answer?.body?.let { parseClipList(it, origin) } else null
                io.execute {
                    val moved = account() != owner
                    main.execute {
                        // Cleared before the stale checks, so a dropped page never leaves "load
                        // more" locked.
                        moreBusy = false
                        if (t != ticket || moved) return@execute
                        if (page == null) {
                            // Keep what is rendered; "load more" is retried by
                            // pressing it again, not by erasing the screen.
                            say(if (r.outcome == FetchOutcome.OK) "FAILED" else "DOWN", s.rows.size, more = true, cached = s.cached)
                            return@execute
                        }
                        // Merges into the current state, not the snapshot s, since state may have
                        // changed while the page was in flight.
                        val now = state as? ClipsState.Rows ?: return@execute
                        val seen = now.rows.mapTo(HashSet()) { it.code }
                        // seen.add is false for a code already present, so duplicates are dropped,
                        // including repeats within the page. Example: on screen A,B, page B,C
                        // gives A,B,C.
                        val merged = now.rows + page.rows.filter { seen.add(it.code) }
                        state = ClipsState.Rows(merged, page.nextCursor, cached = false)
                        say("OK", merged.size, page.nextCursor != null, cached = false)
                    }
                }
            }
        }
    }

    private fun say(result: String, rows: Int, more: Boolean, cached: Boolean) {
        log(TAG, "clips result=$result rows=$rows more=$more cached=$cached")
    }
}

private const val TAG = "OcLibrary"
