package com.talsatix.app.book

import com.talsatix.shared.catalog.BookPage

/**
 * The favourite toggle over a book. [isOn] tells whether a book id is a favourite;
 * [toggle] sets the book's membership.
 */
class BookFavourite(
    val isOn: (id: String) -> Boolean,
    val toggle: (book: BookPage, on: Boolean) -> Unit,
)
