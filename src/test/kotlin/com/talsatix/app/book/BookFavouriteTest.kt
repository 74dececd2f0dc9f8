// Favouriting a book (J48): the toggle the book page uses adds the book to the favourite books
// and takes it out again, and its flag follows.
package com.talsatix.app.book

import com.talsatix.app.store.LibraryController
import com.talsatix.app.store.LibraryFill
import com.talsatix.shared.catalog.parseBookPage
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Executor

class BookFavouriteTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun aFavouritedBookJoinsTheFavouriteBooksAndLeavesThemWhenToggledOff() {
        // Both executors are direct and the store lives in the test's TempDir, so each toggle is
        // written before the next line.
        val now = Executor { it.run() }
        val store = LocalStore(dir)
        // Every exchange answers unreachable, so the library works from the local store alone and
        // fill never gets a reply.
        val offline = SyncTransport { SyncAnswer.Unreachable(UnreachableReason.CONNECTION) }
        val fill = LibraryFill({ store }, offline, now, now, { 0L }, { _, _ -> }, "http://127.0.0.1")
        val library = LibraryController({ store }, { AccountId("a1") }, now, now, fill)
        // parseBookPage returns null on a body it cannot read; the !! fails the test at once if
        // that happens.
        val book = parseBookPage(
            """{"id": "b1", "slug": "the-quiet-harbour", "title": "The Quiet Harbour", "chapters": []}""",
            "http://127.0.0.1",
        )!!
        // bookFavourite wraps the library with the toggle and isOn pair the book page uses.
        val favourite = bookFavourite(library)

        favourite.toggle(book, true)
        assertTrue(favourite.isOn(book.id))
        // The library's view lists the book by slug right after toggling on, with nothing else in
        // it.
        assertEquals(listOf("the-quiet-harbour"), library.view!!.books.map { it.slug })
        favourite.toggle(book, false)
        assertFalse(favourite.isOn(book.id))
        assertTrue(library.view!!.books.isEmpty())
    }
}
