/*
 * The desktop's local search: the listener's own data in LocalStore, searched without the
 * network. Bookmark notes hit at their bookmark's time, and the transcript lines of the episodes
 * kept here (saved, bookmarked, downloaded) whose page is in the screen cache hit at their line's
 * time; both play their episode when tapped.
 */
package com.talsatix.app.desktop

import com.talsatix.app.home.ScreenCache
import com.talsatix.app.search.LocalHit
import com.talsatix.app.search.LocalSearch
import com.talsatix.app.search.MARK_CLOSE
import com.talsatix.app.search.MARK_OPEN
import com.talsatix.shared.library.bookmarkRows
import com.talsatix.shared.library.decodeBookmarks
import com.talsatix.shared.library.decodeSaved
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.episodeKey
import com.talsatix.shared.show.parseEpisodePage
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.transcript.matchRanges
import com.talsatix.shared.transcript.searchLines
import java.util.concurrent.Executor

/**
 * Searches [account]'s bookmarks and the cached transcripts of its episodes for the typed text,
 * ignoring case. The store is read on [io]; the hits, notes first, are delivered on [main].
 */
internal class DesktopLocalSearch(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val cache: ScreenCache,
    private val io: Executor,
    private val main: Executor,
    private val origin: String,
) : LocalSearch {
    override fun query(text: String, deliver: (List<LocalHit>) -> Unit) = io.execute {
        val hits = find(text)
        main.execute { deliver(hits) }
    }

    private fun find(text: String): List<LocalHit> {
        val st = store()
        val acct = account()
        val book = decodeBookmarks(st.setting(acct, "saved.bookmarks.v1")).value
        val saved = decodeSaved(st.setting(acct, "saved.episodes.v1")).value
        val notes = bookmarkRows(book.bookmarks, saved, book.known).mapNotNull { row ->
            val snippet = marked(row.bookmark.note, text) ?: return@mapNotNull null
            LocalHit("note:${row.bookmark.id}", row.item.title, row.showTitle, snippet, screenOf(row.item), row.bookmark.positionMs, row.item)
        }
        val kept = saved.map { it.item to it.showTitle } + book.known.values.map { it.item to it.showTitle } +
            st.downloads(acct).map { it.item to null }
        val lines = kept.distinctBy { it.first.id }.flatMap { (item, show) ->
            val podcast = item.ref?.podcastSlug ?: return@flatMap emptyList()
            val episode = item.ref?.episodeSlug ?: return@flatMap emptyList()
            val transcript = cache.read(episodeKey(podcast, episode))?.body
                ?.let { parseEpisodePage(it, origin)?.transcript } ?: return@flatMap emptyList()
            searchLines(transcript, text).map { i ->
                val line = transcript.lines[i]
                LocalHit("line:${item.id}:$i", item.title, show, marked(line.text, text).orEmpty(), Screen.Transcript(podcast, episode), line.startMs, item)
            }
        }
        return notes + lines
    }

    private companion object {
        /** Characters kept before the first match, so a late match still shows in two lines. */
        const val LEAD = 40

        /** [source] from a little before the first match, each match marked; null when none. */
        fun marked(source: String, text: String): String? {
            val ranges = matchRanges(source, text).ifEmpty { return null }
            val from = (ranges.first().first - LEAD).coerceAtLeast(0)
            val out = StringBuilder(if (from > 0) "…" else "")
            var at = from
            for (r in ranges) {
                out.append(source, at, r.first).append(MARK_OPEN).append(source, r.first, r.last + 1).append(MARK_CLOSE)
                at = r.last + 1
            }
            return out.append(source, at, source.length).toString()
        }

        /** An episode's screen, an audiobook's, else the Library (where the bookmarks are). */
        fun screenOf(item: PlayableItem): Screen {
            val ref = item.ref
            return when {
                ref?.podcastSlug != null && ref.episodeSlug != null -> Screen.Episode(ref.podcastSlug, ref.episodeSlug)
                ref?.bookSlug != null -> Screen.Book(ref.bookSlug)
                else -> Screen.Root(Tab.LIBRARY)
            }
        }
    }
}
