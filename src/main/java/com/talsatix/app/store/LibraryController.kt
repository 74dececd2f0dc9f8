package com.talsatix.app.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.library.StationsTab
import com.talsatix.shared.library.HistoryRow
import com.talsatix.shared.library.historyRowOf
import com.talsatix.shared.library.rankYours
import com.talsatix.shared.library.visibleRows
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.sources.isRbLocalId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.SeenRecord
import com.talsatix.shared.store.WriteResult
import java.util.concurrent.Executor
import kotlin.time.TimeSource

/** Screen-facing front of the local library.
 *
 *  Mutations are written through to [LocalStore]. The visible state is the store's, re-read
 *  after every write and published as one [LibraryView]. */
class LibraryController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val fill: LibraryFill,
    private val onGuestAdded: (AccountId) -> Unit = {},
    private val nowMs: () -> Long = { ocNowMs() },
    private val onRbFavourite: () -> Unit = {},
    private val log: (tag: String, message: String) -> Unit = { _, _ -> },
) {
    /** One-shot trigger to jump to a Stations tab. */
    var pendingJump: StationsTab? by mutableStateOf(null)
        private set

    /** One-shot "open the podcasts subpage" trigger. */
    var pendingPodcasts: Boolean by mutableStateOf(false)
        private set

    /** One-shot "open the recordings subpage" trigger. */
    var pendingRecordings: Boolean by mutableStateOf(false)
        private set

    /** One-shot "open the bookmarks subpage" trigger. */
    var pendingBookmarks: Boolean by mutableStateOf(false)
        private set

    fun jump(tab: StationsTab) { pendingJump = tab }

    // Returns the pending tab and clears it, so each jump is acted on once.
    fun takeJump(): StationsTab? = pendingJump.also { pendingJump = null }

    fun showPodcasts() { pendingPodcasts = true }

    fun takePodcasts(): Boolean = pendingPodcasts.also { pendingPodcasts = false }

    fun showRecordings() { pendingRecordings = true }

    fun takeRecordings(): Boolean = pendingRecordings.also { pendingRecordings = false }

    fun showBookmarks() { pendingBookmarks = true }

    fun takeBookmarks(): Boolean = pendingBookmarks.also { pendingBookmarks = false }

    private var syncRun by mutableStateOf(false)
    private var fillBusy by mutableStateOf(false)

    /** Marks a sync run as started or finished. */
    fun setSyncRunning(on: Boolean) = main.execute { syncRun = on }

    /** True while a sync run or a fill fetch is in flight for a signed-in account. */
    val syncing: Boolean get() = (syncRun || fillBusy) && view?.account == AccountKind.ACCOUNT

    init {
        // A row the fill reports gone triggers a re-read, which hides it through goneKeys(); a
        // pass that stored records is re-read too, so the titles and art it stored show.
        fill.onGone = ::invalidate
        fill.onFilled = ::invalidate
        fill.onBusy = { on -> main.execute { fillBusy = on } }
    }

    var view: LibraryView? by mutableStateOf(null)
        private set

    /** Membership index for the panel's favourite/subscribed flags, as "list:id" keys. */
    var members: Set<String> by mutableStateOf(emptySet())
        private set

    fun isMember(list: LibraryList, id: String): Boolean = "${list.name}:$id" in members

    fun toggle(list: LibraryList, record: SeenRecord, slug: String?, on: Boolean) {
        val key = "${list.name}:${record.id}"
        // The flag flips at once so the panel reacts before the write lands; the read() at the end
        // of the io task replaces members with the store's view, so a dropped or failed write puts
        // the flag back.
        members = if (on) members + key else members - key

        io.execute {
            val accountValue = account()
            // A store exception counts as DROPPED, so it never queues anything or triggers the
            // promotion.
            val result = runCatching {
                val st = store()
                // Removals send no record body.
                val body = if (on) record else null
                when (list) {
                    LibraryList.FAVOURITE_STATION -> st.setFavouriteStation(accountValue, record.id, on, slug, body)
                    LibraryList.FAVOURITE_BOOK -> st.setFavouriteBook(accountValue, record.id, on, slug, body)
                    LibraryList.SUBSCRIPTION -> st.setSubscription(accountValue, record.id, on, slug, body)
                    else -> WriteResult.DROPPED
                }
            }.getOrDefault(WriteResult.DROPPED)

            // Only a committed write for a signed-in account counts as queued.
            val queued = accountValue != AccountId.DEVICE && result == WriteResult.COMMITTED
            // The promotion runs only when an rb-local station is newly favourited and committed
            // for a signed-in account; a throwing callback is logged and the re-read still
            // happens.
            if (queued && on && list == LibraryList.FAVOURITE_STATION && isRbLocalId(record.id)) {
                try {
                    onRbFavourite()
                } catch (_: Exception) {
                    log("OcLibrary", "rb promote trigger failed")
                }
            }
            log(
                "OcLibrary",
                "toggle list=${list.name} on=$on result=${result.name} queued=$queued record=$on",
            )
            // The view is re-read whatever the result, so it follows the store rather than the
            // request.
            read()
        }
    }

    /** Forgets one history row locally. */
    fun removeHistory(row: HistoryRow) {
        io.execute {
            val accountValue = account()
            runCatching { store().removeRecent(accountValue, row.kind, row.id) }
            read()
        }
    }

    /** The guest's one-time answer to the add-these-to-your-account offer. */
    fun answerOffer(add: Boolean) {
        io.execute {
            val accountValue = account()
            // A guest on the device account has no offer to answer; the view is still re-read.
            if (accountValue != AccountId.DEVICE) {
                val (result, rows) = runCatching { store().answerGuestOffer(accountValue, add) }
                    .getOrDefault(WriteResult.DROPPED to 0)
                log("OcLibrary", "offer choice=${if (add) "add" else "later"} result=${result.name} copied=$rows")
                // Only an accepted and committed offer reports the account.
                if (add && result == WriteResult.COMMITTED) onGuestAdded(accountValue)
            }
            read()
        }
    }

    /** Re-reads the view on the io executor. */
    fun invalidate() {
        io.execute { read() }
    }

    private fun read() {
        val accountValue = account()
        val result = runCatching {
            val st = store()
            // Rows the fill reported gone are hidden.
            val gone = fill.goneKeys()
            val stations = visibleRows(st.libraryRows(accountValue, LibraryList.FAVOURITE_STATION), gone)
            val podcasts = visibleRows(st.libraryRows(accountValue, LibraryList.SUBSCRIPTION), gone)
            val books = visibleRows(st.libraryRows(accountValue, LibraryList.FAVOURITE_BOOK), gone)
            val recents = st.recents(accountValue)
            val history = recents.mapNotNull { historyRowOf(it, st.readRecord(accountValue, it.kind, it.id)) }
            val offer = st.guestOffer(accountValue)
            // The ranking reads tallies, favourites and recents; its duration is logged.
            val rankStart = TimeSource.Monotonic.markNow()
            val tallies = st.tallies(accountValue)
            val yours = rankYours(tallies, stations, recents, nowMs())
            val rankMs = rankStart.elapsedNow().inWholeMilliseconds
            val next = LibraryView(
                account = if (accountValue == AccountId.DEVICE) AccountKind.GUEST else AccountKind.ACCOUNT,
                stations = stations,
                podcasts = podcasts,
                books = books,
                history = history,
                offer = offer,
                yours = yours,
            )
            Triple(
                next,
                // Skipped rows widen the unfilled window.
                st.unfilled(accountValue, 20 + fill.skipped()),
                Triple(tallies.size, rankMs, accountValue),
            )
        }
        // A failed read leaves the current view in place.
        val (next, unfilled, ranking) = result.getOrNull() ?: return
        val (talliesRead, readMs) = ranking
        log(
            "OcYours",
            "read account=${next.account.name.lowercase()} tallies=$talliesRead" +
                " favourites=${next.stations.size} rows=${next.yours.size}" +
                " shown=${next.yours.size >= 3} ms=$readMs",
        )
        log(
            "OcLibrary",
            "read account=${next.account.name.lowercase()} stations=${next.stations.size}" +
                " podcasts=${next.podcasts.size} books=${next.books.size} unfilled=${unfilled.size}",
        )
        log(
            "OcLibrary",
            "history account=${next.account.name.lowercase()} rows=${next.history.size}" +
                " offer=${next.offer != null}",
        )
        val flags = HashSet<String>().apply {
            // These literal prefixes must equal LibraryList.name for each list, or isMember() and
            // the optimistic keys from toggle() stop matching what a read publishes.
            next.stations.mapTo(this) { "FAVOURITE_STATION:${it.id}" }
            next.podcasts.mapTo(this) { "SUBSCRIPTION:${it.id}" }
            next.books.mapTo(this) { "FAVOURITE_BOOK:${it.id}" }
        }
        // View and members are swapped together on the main executor, so the panel never sees rows
        // from one read with flags from another.
        main.execute {
            view = next
            members = flags
        }
        // The fill is asked only after the new view is queued for publishing, and only when
        // something is actually unfilled.
        if (unfilled.isNotEmpty()) fill.request(accountValue, unfilled)
    }
}
