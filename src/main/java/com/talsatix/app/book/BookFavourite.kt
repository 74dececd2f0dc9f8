package com.talsatix.app.book

import com.talsatix.shared.catalog.BookPage

/**
 * The favourite toggle over a book. [isOn] tells whether a slug is a favourite;
 * [toggle] sets the book's membership.
 */
class BookFavourite(
    val isOn: (slug: String) -> Boolean,
    val toggle: (book: BookPage, on: Boolean) -> Unit,
)
