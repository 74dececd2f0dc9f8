package com.talsatix.app.download

import com.talsatix.shared.download.BookSummary
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.bookSummary
import com.talsatix.shared.player.PlayableItem

/**
 * A renderable entry in the local catalog: a stand-alone episode's
 * [DownloadRow], or the saved chapters of one book bundled under a single heading.
 */
sealed interface DownloadEntry {
    /** Stable list key. */
    val key: String

    data class Episode(val row: DownloadRow) : DownloadEntry {
        /**
         * The prefixes keep an episode and a book with the same id from sharing one list key.
         */
        override val key: String get() = "ep:${row.item.id}"
    }

    data class Book(val parentId: String?, val rows: List<DownloadRow>) : DownloadEntry {
        override val key: String get() = "bk:$parentId"

        /** The book's title: the first chapter's subtitle, else its title. */
        val title: String get() = rows.first().item.subtitle ?: rows.first().item.title

        /** The first chapter's artwork, if any. */
        val artwork: String? get() = rows.first().item.artwork

        val summary: BookSummary get() = bookSummary(rows)

        /**
         * The order the book plays in: chapters by chapter number (unnumbered last),
         * limited to the finished ones when any are finished.
         */
        fun playList(): List<PlayableItem> {
            // Unnumbered chapters sort as Long.MAX_VALUE, so they come last. Ties keep their row
            // order.
            val ordered = rows.sortedBy { it.chapterNumber ?: Long.MAX_VALUE }
            val done = ordered.filter { it.state == DownloadState.DONE }
            // With no finished chapters, every chapter is returned, so the list is never empty
            // while rows is not.
            return (if (done.isEmpty()) ordered else done).map { it.item }
        }
    }
}
