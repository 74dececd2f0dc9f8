/*
 * Holds the book screen's display state as one immutable value.
 */
package com.talsatix.app.book

import com.talsatix.shared.book.BookResume
import com.talsatix.shared.book.BookSection
import com.talsatix.shared.catalog.BookPage

/**
 * Defaults describe loading: null book and resume, empty section and chapter lists.
 */
data class BookUi(
    val state: BookState = BookState.LOADING,
    val book: BookPage? = null,
    val sections: List<BookSection> = emptyList(),
    val chapters: List<ChapterRow> = emptyList(),
    val resume: BookResume? = null,
)
