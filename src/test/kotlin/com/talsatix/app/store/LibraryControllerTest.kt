package com.talsatix.app.store

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Executor

/** Following a show (J35) and the library it lands in, kept per account; the rows the fill completes (J59). */
class LibraryControllerTest {
    /**
     * JUnit injects a fresh directory for each test, so the two tests never share a store.
     */
    @TempDir
    lateinit var dir: File

    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val now = Executor { it.run() }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun aFollowLandsInTheAccountsPodcastsAndAnUnfollowTakesItOut() {
        val store = LocalStore(dir)
        var account = AccountId("a1")
        // The fill's clock always reads 0.
        val fill = LibraryFill({ store }, HttpSyncTransport(origin), now, now, { 0L }, { _, _ -> }, origin)
        val c = LibraryController({ store }, { account }, now, now, fill)
        val record = entityRecordOf(RecordKind.SHOW, "p1", "morning-brief", "Morning Brief", null, null)
        c.toggle(LibraryList.SUBSCRIPTION, record, "morning-brief", on = true)
        // The followed show is in the view right after toggle returns, because the work ran
        // inline.
        assertEquals(listOf("p1"), c.view!!.podcasts.map { it.id })
        assertTrue(c.isMember(LibraryList.SUBSCRIPTION, "p1"))

        account = AccountId("a2")
        c.invalidate()
        // Account a2 sees no podcasts, which shows that a follow is kept per account and not per
        // device.
        assertTrue(c.view!!.podcasts.isEmpty())

        account = AccountId("a1")
        c.toggle(LibraryList.SUBSCRIPTION, record, "morning-brief", on = false)
        assertTrue(c.view!!.podcasts.isEmpty())
    }

    @Test
    fun aRowTheFillCompletesShowsItsTitleWithoutAnotherRead() {
        // J59: a favourite book kept with its slug only.
        val store = LocalStore(dir)
        // The book is stored with its id and slug, and null is passed in place of a title.
        store.setFavouriteBook(AccountId.DEVICE, "b2", true, "stars-and-engines", null)
        val fill = LibraryFill({ store }, HttpSyncTransport(origin), now, now, { 0L }, { _, _ -> }, origin)
        val c = LibraryController({ store }, { AccountId.DEVICE }, now, now, fill)
        c.invalidate()
        // The title can only come from the fill reading the server, and it is already present on
        // the first view after invalidate.
        assertEquals(listOf("Stars and Engines"), c.view!!.books.map { it.title })
    }
}
