/*
 * Tests LatestController against the seeded StubServer. A show subscription is written to a
 * LocalStore in a temp directory, then the controller is built over that store, a fixed account,
 * inline executors and an HTTP show fetch. onShown() loads the rows into ui. markPlayed and
 * setPinned then change ui.played and ui.pins.
 */
package com.talsatix.app.library

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.store.AccountId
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

/** The newest episodes of followed shows, marking them played and pinning a show (J51). */
class LatestControllerTest {
    /**
     * JUnit fills this before each test with a fresh empty directory.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Field initialisers run for each test instance, so each test starts its own server on a free
     * port.
     */
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    /**
     * Runs tasks on the calling thread, so onShown() has filled ui by the time it returns.
     */
    private val now = Executor { it.run() }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun aFollowedShowsEpisodesArriveAndCanBeMarkedPlayedAndPinned() {
        val store = LocalStore(dir)
        val acct = AccountId("a1")
        val record = entityRecordOf(RecordKind.SHOW, "p1", "morning-brief", "Morning Brief", null, null)
        // Subscribes account a1 to p1 ahead of the controller, so onShown() has one show to fetch.
        store.setSubscription(acct, "p1", true, "morning-brief", record)
        val c = LatestController(
            { store }, { acct }, now, now, now, showFetchOf(HttpSyncTransport(origin), origin), { false }, {},
            { System.currentTimeMillis() },
        )
        c.onShown()
        val rows = c.ui.all
        assertTrue(rows.isNotEmpty())
        assertTrue(rows.all { it.showId == "p1" })
        // Newest first.
        assertEquals(rows.sortedByDescending { it.publishedMs }, rows)

        // Marks only the first row; its episode id must then appear in played.
        c.markPlayed(rows.take(1))
        assertTrue(rows.first().episode.id in c.ui.played)
        c.setPinned("p1", true)
        assertEquals(listOf("p1"), c.ui.pins)
    }
}
