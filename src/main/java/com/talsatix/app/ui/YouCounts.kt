package com.talsatix.app.ui

import com.talsatix.app.store.LibraryView

/**
 * Counts of the saved stations, podcasts, books and history entries;
 * all zero when there is no library view.
 */
internal data class YouCounts(
    val stations: Int,
    val podcasts: Int,
    val books: Int,
    val history: Int,
) {
    companion object {
        /**
         * A null view gives all zeros, which looks the same as an empty library.
         */
        fun of(view: LibraryView?): YouCounts =
            if (view == null) YouCounts(0, 0, 0, 0)
            else YouCounts(view.stations.size, view.podcasts.size, view.books.size, view.history.size)
    }
}
