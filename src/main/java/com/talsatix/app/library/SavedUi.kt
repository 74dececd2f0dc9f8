package com.talsatix.app.library

import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.BookmarkRow
import com.talsatix.shared.library.KnownEpisode
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.library.bookmarkRows
import com.talsatix.shared.library.bookmarksFor
import com.talsatix.shared.library.isSaved
import com.talsatix.shared.show.EpisodeState

/**
 * The render-facing library state, held as one value so the tabs take one argument.
 * Every derivation delegates to the shared library functions.
 *
 * [loaded] tells whether the lists have been filled yet, since an empty list alone can't
 * show that. [states] is only read here.
 */
public data class SavedUi(
    val loaded: Boolean = false,
    val saved: List<SavedEpisode> = emptyList(),
    val bookmarks: List<Bookmark> = emptyList(),
    val known: Map<String, KnownEpisode> = emptyMap(),
    val states: Map<String, EpisodeState> = emptyMap(),
) {
    /** Whether the episode is among the saved ones. */
    public fun isSaved(episodeId: String): Boolean =
        saved.isSaved(episodeId)

    /** The bookmarks of one episode. */
    public fun bookmarksOf(episodeId: String): List<Bookmark> = bookmarksFor(bookmarks, episodeId)

    /** The bookmark rows for the tab body. */
    public fun rows(): List<BookmarkRow> = bookmarkRows(bookmarks, saved, known)
}
