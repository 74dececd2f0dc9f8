package com.talsatix.app.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.BookmarkBook
import com.talsatix.shared.library.KnownEpisode
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.library.addBookmark
import com.talsatix.shared.library.bookmarkChanges
import com.talsatix.shared.library.decodeBookmarks
import com.talsatix.shared.library.decodeSaved
import com.talsatix.shared.library.editNote
import com.talsatix.shared.library.isSaved
import com.talsatix.shared.library.mergeBookmarks
import com.talsatix.shared.library.mergeSaved
import com.talsatix.shared.library.pruneKnown
import com.talsatix.shared.library.removeBookmark
import com.talsatix.shared.library.removeSaved
import com.talsatix.shared.library.savedChanges
import com.talsatix.shared.library.toggleSaved
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.episodeState
import com.talsatix.shared.show.markInput
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.platform.newUuid

import java.util.concurrent.Executor

/**
 * Saved episodes and bookmarks of the active account. Store reads and writes run on [io];
 * each change builds a fresh snapshot and publishes it to [ui] on [main].
 */
class SavedController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val log: (String) -> Unit,
    /** Timestamp clock, injectable for tests. */
    private val nowMs: () -> Long = { ocNowMs() },
    /** Id source for new bookmarks. */
    private val newId: () -> String = { newUuid() },
) {
    /** The account whose lists are currently loaded; null forces a re-read. */
    private var loadedFor: AccountId? = null

    // Only touched from `io`.
    private var saved: List<SavedEpisode> = emptyList()
    private var book: BookmarkBook = BookmarkBook()
    // Logs a corrupt read only once per controller.
    private var corruptLogged = false

    // Episode id → state; only non-unplayed rows are present.
    private var stateMap: Map<String, EpisodeState> = emptyMap()

    // Pending request to show the Bookmarks tab; cleared by [takeBookmarksTab].
    var wantBookmarks by mutableStateOf(false)
        private set

    // Snapshot built on `io`, assigned on `main`.
    var ui by mutableStateOf(SavedUi()); private set

    /** Forces a fresh read of the active account's lists. */
    fun reload() { io.execute { loadedFor = null; ensure() } }

    /** Sync finished — re-read this account's lists. */
    fun onSynced() { reload() }

    /** Loads the active account's lists if they are not loaded yet. */
    fun load() { io.execute { ensure() } }

    /** Requests the Bookmarks tab. */
    fun openBookmarks() { wantBookmarks = true }

    /** Returns whether the Bookmarks tab was requested and clears the request. */
    fun takeBookmarksTab(): Boolean { val w = wantBookmarks; wantBookmarks = false; return w }

    /** Re-derives the played / in-progress state of the saved episodes and republishes. */
    fun refreshStates() {
        io.execute {
            try {
                // A failed load skips deriving states, and any store error in this task is
                // swallowed.
                if (!ensure()) return@execute
                readStates()
                publish()
            } catch (_: Exception) {
            }
        }
    }

    /** Marks an episode played or unplayed in its stored position record; no-op without a ref. */
    fun markPlayed(item: PlayableItem, played: Boolean) {
        // Without a ref there is no position record to update, so nothing is scheduled.
        val ref = item.ref ?: return
        io.execute {
            try {
                val st = store()
                val acct = account()
                val position = st.positionOf(acct, RecordKind.EPISODE, ref.id)
                // The existing input is passed on so markInput can build the new record from the
                // stored one.
                val existing = position?.input
                st.recordPosition(
                    acct,
                    markInput(ref.id, ref.parentId, played, existing, item.durationMs),
                )
                readStates()
                publish()
            } catch (_: Exception) {
            }
        }
    }

    /** Toggles whether the episode is saved. */
    fun toggleSaved(item: PlayableItem, showTitle: String?) = change(item, showTitle, on = null)

    /** Sets the saved flag; no-op when it already has that value. */
    fun setSaved(item: PlayableItem, showTitle: String?, on: Boolean) = change(item, showTitle, on = on)

    /** `on == null` toggles, otherwise forces the given value. Writes, logs, then publishes. */
    private fun change(item: PlayableItem, showTitle: String?, on: Boolean?) {
        io.execute {
            if (!ensure()) return@execute
            // A forced value equal to the current saved flag returns before anything is written,
            // logged or published.
            if (on != null && on == saved.isSaved(item.id)) return@execute
            val before = saved
            // The toggle builds a fresh entry stamped with the current clock, so re-saving records
            // a new save time.
            saved = saved.toggleSaved(SavedEpisode(item, showTitle, nowMs()))
            // The changes are computed against the list before the toggle; on a store error this
            // returns before logging and publishing.
            if (!writeSaved(before)) return@execute
            log("saved toggle on=${saved.isSaved(item.id)} count=${saved.size}")
            publish()
        }
    }

    /** Removes a saved episode if it is saved. */
    fun removeSaved(episodeId: String) {
        io.execute {
            if (!ensure() || !saved.isSaved(episodeId)) return@execute
            val before = saved
            saved = saved.removeSaved(episodeId)
            if (!writeSaved(before)) return@execute
            log("saved toggle on=false count=${saved.size}")
            publish()
        }
    }

    // ── bookmarks ──

    /** Adds a bookmark; [done] receives it on the main thread once it is published. */
    fun addBookmark(item: PlayableItem, showTitle: String?, positionMs: Long, done: (Bookmark) -> Unit = {}) {
        io.execute {
            if (!ensure()) return@execute
            val before = book.bookmarks
            val add = book.bookmarks.addBookmark(item.id, positionMs, newId(), nowMs())
            // The item is recorded in known so the new bookmark can be shown without looking the
            // episode up again.
            book = BookmarkBook(add.list, book.known + (item.id to KnownEpisode(item, showTitle)))
            if (!writeBook(before)) return@execute
            // `replaced` tells whether an existing bookmark was replaced.
            log("bookmark add atS=${add.bookmark.positionMs / 1000} replaced=${add.replaced} count=${book.bookmarks.size}")
            publish()
            // Queued after publish's own main task, so on a serial main executor the UI already
            // holds the bookmark when done runs.
            main.execute { done(add.bookmark) }
        }
    }

    /** Merges the device (guest) account's saved episodes and bookmarks into [target], then
     *  reloads the active account. No-op when [target] is the device account. */
    fun adoptGuest(target: AccountId) {
        if (target == AccountId.DEVICE) return
        io.execute {
            try {
                val st = store()
                val guestSaved = decodeSaved(st.setting(AccountId.DEVICE, "saved.episodes.v1")).value
                val guestBook = decodeBookmarks(st.setting(AccountId.DEVICE, "saved.bookmarks.v1")).value
                // Nothing to adopt, so the target's lists are neither rewritten nor re-read.
                if (guestSaved.isEmpty() && guestBook.bookmarks.isEmpty()) return@execute
                // The target's lists are read from the store, not from memory, because the target
                // need not be the loaded account.
                val mySaved = decodeSaved(st.setting(target, "saved.episodes.v1")).value
                val myBook = decodeBookmarks(st.setting(target, "saved.bookmarks.v1")).value
                val nextSaved = mySaved.mergeSaved(guestSaved)
                val nextBook = myBook.mergeBookmarks(guestBook)
                st.putSaved(target, nextSaved, mySaved.savedChanges(nextSaved))
                st.putBookmarks(target, nextBook, myBook.bookmarks.bookmarkChanges(nextBook.bookmarks))
                log("saved adopt saved=${guestSaved.size} bookmarks=${guestBook.bookmarks.size}")
                // Force a re-read so the adopted lists are published.
                loadedFor = null; ensure()
            } catch (_: Exception) { }
        }
    }

    /** Edits a bookmark's note if the bookmark exists. Writes first, then logs and publishes. */
    fun setNote(id: String, note: String) {
        io.execute {
            if (!ensure() || book.bookmarks.none { it.id == id }) return@execute
            val before = book.bookmarks
            book = book.copy(bookmarks = book.bookmarks.editNote(id, note))
            if (!writeBook(before)) return@execute
            // first cannot fail here: the id was found above on this same io thread and editNote
            // only changes the note.
            log("bookmark note len=${book.bookmarks.first { it.id == id }.note.length}")
            publish()
        }
    }

    /** Removes a bookmark if it exists. Writes first, then logs and publishes. */
    fun removeBookmark(id: String) {
        io.execute {
            if (!ensure() || book.bookmarks.none { it.id == id }) return@execute
            val before = book.bookmarks
            book = BookmarkBook(book.bookmarks.removeBookmark(id), book.known)
            if (!writeBook(before)) return@execute
            log("bookmark remove count=${book.bookmarks.size}")
            publish()
        }
    }

    fun logPlay(positionMs: Long, playing: Boolean) {
        // Position in seconds + playing flag.
        log("bookmark play atS=${positionMs / 1000} playing=$playing")
    }

    fun logShare(positionMs: Long?) {
        // Position in seconds, or "-" when the share has none.
        log("share at=${positionMs?.let { (it / 1000).toString() } ?: "-"}")
    }

    // ── internals ──

    /** Loads the active account's lists unless already loaded. Returns false on a store error. */
    private fun ensure(): Boolean {
        val current = account()
        val have = loadedFor
        // A matching loaded account skips the store entirely; reload and adoptGuest clear
        // loadedFor to get past this.
        if (have != null && have == current) return true
        return try {
            val st = store()
            val decodedSaved = decodeSaved(st.setting(current, "saved.episodes.v1"))
            val decodedBook = decodeBookmarks(st.setting(current, "saved.bookmarks.v1"))
            // Either list being corrupt triggers the log, but only the first time for this
            // controller; the decoded value is still used.
            if ((decodedSaved.corrupt || decodedBook.corrupt) && !corruptLogged) { corruptLogged = true; log("saved read corrupt=true") }
            saved = decodedSaved.value
            book = decodedBook.value
            // States derived for the previous account no longer apply, so they are cleared until
            // readStates runs again.
            stateMap = emptyMap()
            loadedFor = current
            // Publishing here means every successful first load or account switch reaches the UI
            // even if the caller then returns early.
            publish()
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Persists [saved] with the changes against [before]; false on a store error. */
    private fun writeSaved(before: List<SavedEpisode>): Boolean = try {
        store().putSaved(account(), saved, before.savedChanges(saved))
        true
    } catch (_: Exception) {
        saved = before
        false
    }

    /** Prunes unused known episodes, then persists [book] with the changes against [before];
     *  false on an error. */
    private fun writeBook(before: List<Bookmark>): Boolean {
        val prior = book
        return try {
            // Pruning happens before the write so the stored book and the in-memory book hold the
            // same known map.
            book = book.copy(known = book.bookmarks.pruneKnown(book.known))
            store().putBookmarks(account(), book, before.bookmarkChanges(book.bookmarks))
            true
        } catch (_: Exception) {
            book = prior.copy(bookmarks = before)
            false
        }
    }

    /** Derives each saved episode's state from its stored position; unplayed ones are left out. */
    private fun readStates() {
        val st = store()
        val account = account()
        val next = HashMap<String, EpisodeState>()
        for (s in saved) {
            val rf = s.item.ref ?: continue
            st.positionOf(account, RecordKind.EPISODE, rf.id)?.let {
                val p = it.input ?: return@let
                // A record without its own duration falls back to the item's duration.
                val st2 = episodeState(p.positionMs, p.durationMs ?: s.item.durationMs, p.completed)
                // Only played or in-progress states are kept, matching the stateMap rule that
                // unplayed rows are absent.
                if (st2 != EpisodeState.Unplayed) next[s.item.id] = st2
            }
        }
        stateMap = next
    }

    private fun publish() {
        // Built on `io`, assigned on `main`.
        val snap = SavedUi(
            loaded = true, saved = saved, bookmarks = book.bookmarks,
            known = book.known, states = stateMap,
        )
        main.execute { ui = snap }
    }
}
