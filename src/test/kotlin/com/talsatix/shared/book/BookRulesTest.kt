/*
 * Checks where a book resumes and how far through it the listener is, using a book with two
 * chapters of 100 seconds each.
 */
package com.talsatix.shared.book

import com.talsatix.shared.catalog.BookChapter
import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BookRulesTest {
    /**
     * Chapter lengths are in seconds, while stored positions are in milliseconds.
     */
    private val book = BookPage(
        "b", "book", "Book", null, null, null, null, null, null, emptyList(), null,
        listOf(BookChapter("c1", 1, "One", 100, null), BookChapter("c2", 2, "Two", 100, null)),
    )

    /**
     * Builds a stored book position in the given chapter, at the given milliseconds, finished or
     * not.
     */
    private fun at(chapterId: String, ms: Long, done: Boolean) =
        StoredPosition(PositionInput(RecordKind.BOOK, "b", null, ms, null, done, chapterId = chapterId), 0)

    @Test
    fun resumeMovesPastAFinishedChapterAndProgressCountsEarlierChapters() {
        // A position partway through c2 resumes there; a finished c1 moves to the start of c2; a
        // finished last chapter leaves nothing to resume.
        assertEquals(BookResume(1, 2, 40_000), bookResume(book, at("c2", 40_000, false)))
        assertEquals(BookResume(1, 2, 0), bookResume(book, at("c1", 100_000, true)))
        assertNull(bookResume(book, at("c2", 100_000, true)))
        assertNull(bookResumeToShow(BookResume(0, 1, 200)))
        // (100 s for c1 + 40 s into c2) / 200 s gives 0.7; if any chapter length is unknown there
        // is no progress.
        assertEquals(0.7f, bookProgress(listOf(100, 100), BookResume(1, 2, 40_000)))
        assertNull(bookProgress(listOf(100, null), BookResume(1, 2, 40_000)))
    }
}
