@file:JvmName("BookFavouriteKt")

package com.talsatix.app.book

import com.talsatix.app.store.LibraryController
import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.library.bookRecord
import com.talsatix.shared.store.LibraryList

/**
 * Membership is looked up by book id, the id a toggle stores the full bookRecord under.
 */
fun bookFavourite(library: LibraryController): BookFavourite = BookFavourite(
    isOn = { id -> library.isMember(LibraryList.FAVOURITE_BOOK, id) },
    toggle = { book: BookPage, on -> library.toggle(LibraryList.FAVOURITE_BOOK, bookRecord(book), book.slug, on) },
)
