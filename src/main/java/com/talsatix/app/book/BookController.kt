package com.talsatix.app.book

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.book.BookResume
import com.talsatix.shared.book.bookResume
import com.talsatix.shared.book.bookSections
import com.talsatix.shared.book.bookKey
import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.bookPageRequest
import com.talsatix.shared.catalog.chapterPlayables
import com.talsatix.shared.catalog.isBookSlug
import com.talsatix.shared.catalog.needsRefresh
import com.talsatix.shared.catalog.parseBookPage
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.StoredPosition
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * The single owner of book-detail state. A screen is `{state, book, chapters, resume}`.
 * The screen renders [ui]; it derives nothing.
 *
 * The cache read is always a precaution, never a dependency: an offline first open
 * gives [BookState.OFFLINE] and a retry.
 */
class BookController(
    private val cache: ScreenCache,
    private val position: (String) -> StoredPosition?,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (tag: String, line: String) -> Unit,
    private val origin: String = "https://catalog.example",
) {
    var ui by mutableStateOf(BookUi())
        private set

    private var slug: String? = null
    /**
     * Every open and close bumps this. Async callbacks capture it and drop their result when it no
     * longer matches, so a slow answer for an earlier book never reaches the current screen.
     */
    private var ticket = 0

    // The parsed page currently shown.
    private var book: BookPage? = null
    private var read = false
    /**
     * While true, further ensure calls are dropped. It is cleared only by revalidate's no-refresh
     * path or by finish.
     */
    private var inFlight = false

    // The cached screen [book] was parsed from; renewed on a 304.
    private var held: StoredScreen? = null
    private var lastDownAt: Long? = null
    private var offline = false
    private var refused = false
    private var missing = false
    private var badSlug = false

    private fun say(line: String) = log("OcBook", line)

    /**
     * Open a book. Re-opening the same slug is a no-op.
     */
    fun open(target: String) {
        // Close sets slug to null, so reopening the same book after close reloads it.
        if (target == slug) return
        ticket++
        slug = target
        book = null
        read = false
        inFlight = false
        held = null
        lastDownAt = null
        offline = false
        refused = false
        missing = false
        badSlug = !isBookSlug(target)

        // A null page publishes synchronously, giving LOADING or, for a malformed slug, NOT_FOUND
        // at once.
        rebuild(null)
        if (badSlug) return
        ensure(ticket, target)
    }

    /** Tear down on back: bumping the ticket keeps a superseded read from writing into a closed screen. */
    fun close() {
        ticket++
        slug = null
    }

    /**
     * Retry a [BookState.OFFLINE] / [BookState.UNAVAILABLE] first open. Clears the
     * backoff so the fetch is attempted again.
     */
    fun retry() {
        val s = slug ?: return
        if (badSlug) return
        lastDownAt = null
        offline = false
        refused = false
        ensure(ticket, s)
        rebuild(book)
    }

    /**
     * A connectivity transition. Coming back online re-checks the open book even
     * though its cooldown may still be warm.
     */
    fun onReachability(reachability: Reachability) {
        val s = slug ?: return
        if (reachability != Reachability.ONLINE || badSlug) return
        lastDownAt = null
        ensure(ticket, s)
    }

    /**
     * Start playing the book. The queue starts at [chapterIndex] when given, otherwise
     * at [BookUi.resume]'s chapter. The queue is [chapterPlayables] of the same page the
     * rows came from, so indices line up.
     */
    fun play(
        from: BookPlayFrom,
        chapterIndex: Int?,
        player: (queue: List<PlayableItem>, index: Int) -> Unit,
    ) {
        val b = book ?: return
        val items = chapterPlayables(b, nowMs())
        if (items.isEmpty()) return
        // Out-of-range indices are clamped rather than rejected: with 5 items, 7 becomes 4 and -1
        // becomes 0. Items are non-empty here, so lastIndex is at least 0.
        val start = (chapterIndex ?: ui.resume?.chapterIndex ?: 0).coerceIn(0, items.lastIndex)
        say("play from=${from.name} items=${items.size} start=$start")
        player(items, start)
    }

    /** One chapter as a queue item, or null if there is none. */
    fun queueItem(chapterIndex: Int): com.talsatix.shared.player.PlayableItem? {
        val b = book ?: return null
        return chapterPlayables(b, nowMs()).getOrNull(chapterIndex)
    }

    // --- the read, the only place the book is read ----------------------------------

    private fun ensure(t: Int, s: String) {
        // A retry during a fetch only rebuilds; it never starts a second request.
        if (inFlight) return
        inFlight = true

        // The read has happened; revalidate in the background. A late but valid
        // answer is welcomed, a superseded one is not.
        if (read) {
            revalidate(t, s)
            return
        }
        io.execute {
            val stored = cache.read(bookKey(s))
            val parsed = stored?.let { parseBookPage(it.body, origin) }
            main.execute {
                if (t != ticket) return@execute
                read = true
                val usable = stored != null && parsed != null
                // Clamped at zero in case the clock moved behind the stored time. For example,
                // stored at 10 000 ms and now 72 500 ms gives 62 s.
                val age = stored?.let { ((nowMs() - it.storedAtMs) / 1000).coerceAtLeast(0L) } ?: 0L
                say("read source=${if (usable) "CACHE" else "NONE"} ageS=${if (usable) age else 0L}")
                // usable implies stored is non-null, so the assertion cannot throw.
                if (usable) adopt(stored!!, parsed)
                revalidate(t, s)
            }
        }
    }

    private fun adopt(stored: StoredScreen, parsed: BookPage?) {
        held = stored
        book = parsed
        rebuild(parsed)
    }

    private fun revalidate(t: Int, s: String) {
        // lastDownAt is passed as well, so a recent failure can hold back a refetch until retry or
        // reconnect clears it.
        if (!needsRefresh(held, nowMs(), lastDownAt)) {
            inFlight = false
            // Nothing to refresh: rebuild so the resume position is re-read.
            rebuild(book)
            return
        }
        val request = bookPageRequest(s)
        net.execute {
            val first = exchangeLeg(transport, request, "BOOK", nowMs) { say(it) }

            // A body the server sent that does not parse is DOWN.
            val body = first.answer?.body
            val parsed = if (first.outcome == FetchOutcome.OK && body != null) parseBookPage(body, origin) else null
            // Turning an unparseable OK into DOWN keeps it out of the cache and records a failure
            // time.
            val outcome = if (first.outcome == FetchOutcome.OK && parsed == null) FetchOutcome.DOWN else first.outcome

            // Written before the ticket check, so even a superseded fetch still refreshes the
            // cache.
            if (outcome == FetchOutcome.OK) io.execute { cache.put(bookKey(s), first.answer?.etag, body ?: "") }

            // Zero means no answer arrived; finish reads a DOWN with status 0 as offline rather
            // than refused.
            val status = first.answer?.status ?: 0
            main.execute {
                if (t != ticket) return@execute
                finish(s, outcome, status, first.answer?.etag, body, parsed)
            }
        }
    }

    private fun finish(s: String, outcome: FetchOutcome, status: Int, etag: String?, body: String?, parsed: BookPage?) {
        val now = nowMs()
        when (outcome) {
            FetchOutcome.OK -> {
                lastDownAt = null
                offline = false
                refused = false
                missing = false
                adopt(StoredScreen(etag, body.orEmpty(), now), parsed)
            }
            FetchOutcome.NOT_MODIFIED -> {
                lastDownAt = null
                offline = false
                refused = false
                // Renew the freshness window but KEEP the stored body: a 304 carries
                // no body to overwrite it with.
                held = held?.copy(storedAtMs = now)
                // The renewed timestamp is persisted too, so the next cold read sees the window
                // renewed.
                held?.let { h -> io.execute { cache.put(bookKey(s), h.etag, h.body) } }
            }
            FetchOutcome.DOWN -> {
                lastDownAt = now
                offline = status == 0
                refused = status != 0
            }
            FetchOutcome.REFUSED -> {
                lastDownAt = now
                offline = false
                missing = status == 404
                refused = true
            }
        }
        inFlight = false
        // Failures never clear book, so a cached page stays shown after DOWN or REFUSED.
        rebuild(book)
    }

    // --- composition ---------------------------------------------------------------

    private val state: BookState
        get() = when {
            // A shown page outranks every failure flag. OFFLINE and UNAVAILABLE appear only after
            // the read finished with nothing in flight.
            book != null -> BookState.OK
            badSlug -> BookState.NOT_FOUND
            missing -> BookState.NOT_FOUND
            read && !inFlight -> if (offline) BookState.OFFLINE else if (refused) BookState.UNAVAILABLE else BookState.LOADING
            else -> BookState.LOADING
        }

    /**
     * Build the presentation off the main thread: the resume read touches the store.
     */
    private fun rebuild(shown: BookPage?) {
        val t = ticket
        if (shown == null) {
            publish(BookUi(state = state))
            return
        }
        io.execute {
            val stored = position(shown.id)
            main.execute {
                // The identity check drops a resume read for a page that was replaced while the
                // position was loading.
                if (t != ticket || shown !== book) return@execute
                publish(buildUi(shown, bookResume(shown, stored)))
            }
        }
    }

    /** The rows come from the same [chapterPlayables] list the queue does, so row i plays queue index i. */
    fun chapterRows(b: BookPage): List<ChapterRow> =
        chapterPlayables(b, 0L).mapIndexed { i, item ->
            ChapterRow(i, item.ref?.chapterNumber?.toInt() ?: 0, item.title, item.durationMs?.let { (it / 1000).toInt() })
        }

    private fun buildUi(b: BookPage, resume: BookResume?): BookUi {
        return BookUi(BookState.OK, b, bookSections(b), chapterRows(b), resume)
    }

    private fun publish(next: BookUi) {
        ui = next
        say("view chapters=${next.book?.chapters?.size ?: 0} playable=${next.chapters.size} " +
            "resume=${next.resume != null} state=${next.state.name} genres=${next.book?.genres?.size ?: 0} " +
            "ai=${next.book?.aiNarrationUrl != null}")
    }

}
