/*
 * Drives BookController against a StubServer and against a transport whose answer the test swaps
 * between calls. All three executors are direct and the clock is fixed at 0, so open, play and
 * onReachability have finished before each assert. The cache reads nothing and drops every write,
 * so each open asks the transport.
 */
package com.talsatix.app.book

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.Executor

/** The book page, playing it and its chapters (J45-J47) against the stand-in server. */
class BookControllerTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val now = Executor { it.run() }
    private val cache = object : ScreenCache {
        override fun read(screen: String): StoredScreen? = null
        override fun put(screen: String, etag: String?, body: String) {}
    }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun aBookOpensWithItsChaptersAndPlaysFromTheChosenOne() {
        // The controller gets a null account and a listener that does nothing; the origin doubles
        // as the base passed last.
        val c = BookController(cache, { null }, HttpSyncTransport(origin), now, now, now, { 0L }, { _, _ -> }, origin)
        c.open("the-quiet-harbour")
        assertEquals(BookState.OK, c.ui.state)
        assertEquals(3, c.ui.chapters.size)
        var played: Pair<List<PlayableItem>, Int>? = null
        c.play(BookPlayFrom.CHAPTER, 7) { items, start -> played = items to start }
        // An index past the end plays the last chapter.
        assertEquals(3, played!!.first.size)
        // 7 against three chapters: the start comes back as 2, the last index, and the whole list
        // of three is still queued.
        assertEquals(2, played!!.second)
        // queueItem(1) equals the second item of the played list, so both paths build the same
        // item.
        assertEquals(played!!.first[1], c.queueItem(1))
    }

    @Test
    fun aRefusalAfterAnUnansweredTryShowsTheBookAsUnavailable() {
        // answer is a var read on each exchange, so the test changes the reply between the open
        // and the retry.
        var answer: SyncAnswer = SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
        val c = BookController(cache, { null }, SyncTransport { answer }, now, now, now, { 0L }, { _, _ -> }, origin)
        c.open("the-quiet-harbour")
        assertEquals(BookState.OFFLINE, c.ui.state)
        answer = SyncAnswer.Http(403, "text/plain", null, null, "")
        // Going online makes the controller ask again. The 403 that then arrives turns OFFLINE
        // into UNAVAILABLE rather than an error page.
        c.onReachability(Reachability.ONLINE)
        assertEquals(BookState.UNAVAILABLE, c.ui.state)
    }
}
