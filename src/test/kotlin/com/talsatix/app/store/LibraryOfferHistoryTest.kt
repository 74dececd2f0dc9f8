// The library's history rows (J57) and the offer to keep a guest's library after sign-in (J58),
// through the library controller over the local store and the stand-in server.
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
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Executor

/**
 * Runs the library controller against a LocalStore in a temporary directory and a live StubServer.
 */
class LibraryOfferHistoryTest {
    @TempDir
    lateinit var dir: File

    /**
     * JUnit builds a new instance for each test by default, so each test starts its own server,
     * and stop() ends it.
     */
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    /**
     * Runs each task inline, so the controller's work has finished by the time a call returns and
     * view can be read at once.
     */
    private val now = Executor { it.run() }
    private val store by lazy { LocalStore(dir) }
    /**
     * The controller reads the account through a lambda, so changing this field takes effect at
     * the next invalidate.
     */
    private var account = AccountId.DEVICE
    /**
     * Gathers every account passed to onGuestAdded.
     */
    private val added = mutableListOf<AccountId>()

    @AfterEach
    fun stop() = server.stop()

    private fun controller(): LibraryController {
        // The fill uses the same store and the inline executor, so it never runs behind the test's
        // back.
        val fill = LibraryFill({ store }, HttpSyncTransport(origin), now, now, { 0L }, { _, _ -> }, origin)
        return LibraryController({ store }, { account }, now, now, fill, onGuestAdded = { added += it })
    }

    @Test
    fun aRemovedHistoryRowLeavesTheOthers() {
        account = AccountId("a1")
        // Plays at times 1,000 and 2,000, so p1e1 is the newer of the two.
        store.recordPlay(account, RecordKind.STATION, "s1", 1_000)
        store.recordPlay(account, RecordKind.EPISODE, "p1e1", 2_000)
        val c = controller()
        c.invalidate()
        // Newest first.
        assertEquals(listOf("p1e1", "s1"), c.view!!.history.map { it.id })
        // Removes p1e1, the newest row.
        c.removeHistory(c.view!!.history.first())
        assertEquals(listOf("s1"), c.view!!.history.map { it.id })
    }

    @Test
    fun aGuestsLibraryIsOfferedOnceAndAddedOnlyWhenAccepted() {
        // The controller is built while the account is still DEVICE, so the toggle below goes into
        // the guest library.
        val c = controller()
        val record = entityRecordOf(RecordKind.SHOW, "p1", "morning-brief", "Morning Brief", null, null)
        c.toggle(LibraryList.SUBSCRIPTION, record, "morning-brief", on = true)

        // "Later" drops the offer and copies nothing.
        account = AccountId("a1")
        c.invalidate()
        // The offer counts one row: the single subscription made as a guest.
        assertEquals(1, c.view!!.offer!!.rows)
        c.answerOffer(add = false)
        assertNull(c.view!!.offer)
        // Declining left a1 with no podcasts.
        assertTrue(c.view!!.podcasts.isEmpty())

        // "Add" copies the guest's show into the account and reports it.
        account = AccountId("a2")
        // The guest's row is still there after a1 said "Later", so a2 is offered it as well.
        c.invalidate()
        c.answerOffer(add = true)
        assertNull(c.view!!.offer)
        assertEquals(listOf("p1"), c.view!!.podcasts.map { it.id })
        // onGuestAdded fired only for the account that accepted.
        assertEquals(listOf(AccountId("a2")), added)
    }
}
