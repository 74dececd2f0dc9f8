// Private feeds in the library (J53): add an RSS address, import OPML, remove a feed, through
// the controller against the stand-in server.
package com.talsatix.app.library

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.PersonalFeedError
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Executor

class PersonalFeedsControllerTest {
    @TempDir
    lateinit var dir: File

    private val seed = Seed(File("stubs/seed"))
    private val server = StubServer(seed)
    /**
     * Port 0 lets the system pick a free port, and start returns that port. JUnit makes a new
     * instance for each test, so each test gets its own server, and stop() in the AfterEach method
     * shuts it down.
     */
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val me = AccountId("acct-private-feeds")
    /**
     * The seed issues a token for this account id. The transport on the FollowedSource line reads
     * it through its lambda on each call.
     */
    private val token = seed.issueToken(me.value)
    /**
     * Runs each task on the calling thread, so a controller call finishes its work before it
     * returns and c.ui can be checked right away.
     */
    private val direct = Executor { it.run() }

    @AfterEach
    fun stop() = server.stop()

    /**
     * The same store supplier and account supplier go to both the controller and its
     * FollowedSource, so both act for one account on one store. The three executors are all
     * inline, and the last argument is an empty lambda.
     */
    private fun controller(store: LocalStore, who: () -> AccountId) = PersonalFeedsController(
        { store }, who, direct, direct, direct,
        FollowedSource(HttpSyncTransport(origin, { token }), { store }, who, origin), {},
    )

    @Test
    fun aFeedAddedByAddressOrOpmlJoinsTheListAndRemovingOneTakesItOut() {
        val store = LocalStore(dir)
        val c = controller(store) { me }
        c.add("https://feeds.example/garden-talk.xml")
        // already is false because the store in the fresh temporary folder holds no feeds yet.
        assertEquals(PersonalOutcome.PrivateAdded(already = false), c.ui.outcome)
        assertFalse(c.ui.busy)
        assertEquals(1, c.ui.rows.size)

        // The OPML lists the feed added above plus one new feed. The import counts 1 added and 1
        // already followed, and the list grows from 1 row to 2, not 3.
        val opml = """<opml><body><outline xmlUrl="https://feeds.example/garden-talk.xml"/>""" +
            """<outline xmlUrl="https://feeds.example/bird-hour.xml"/></body></opml>"""
        c.importOpml(opml.toByteArray())
        val summary = (c.ui.outcome as PersonalOutcome.Imported).summary
        assertEquals(1, summary.addedPrivate)
        assertEquals(1, summary.alreadyFollowed)
        assertEquals(2, c.ui.rows.size)

        val gone = c.ui.rows.first()
        // The removed row is then checked by feedId rather than by object identity, since the rows
        // may be rebuilt after removal.
        c.remove(gone)
        assertEquals(1, c.ui.rows.size)
        assertTrue(c.ui.rows.none { it.feedId == gone.feedId })
    }

    @Test
    fun aGuestIsToldToSignInAndNothingIsSent() {
        // AccountId.DEVICE stands for no signed-in account. The add ends with SIGNED_OUT, busy
        // back to false and no rows.
        val c = controller(LocalStore(dir)) { AccountId.DEVICE }
        c.add("https://feeds.example/garden-talk.xml")
        assertEquals(PersonalOutcome.Failed(PersonalFeedError.SIGNED_OUT), c.ui.outcome)
        assertFalse(c.ui.busy)
        assertTrue(c.ui.rows.isEmpty())
    }
}
