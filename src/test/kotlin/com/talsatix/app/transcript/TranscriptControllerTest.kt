// The transcript reader's loader: an episode page the stand-in server gave (kept in the screen
// cache) opens with its transcript; a page without one opens empty and is logged as none; a load
// that finishes after the reader closed shows nothing.
package com.talsatix.app.transcript

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.home.MemCache
import com.talsatix.shared.show.episodeKey
import com.talsatix.shared.show.episodePageRequest
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.Executor

class TranscriptControllerTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val transport = HttpSyncTransport("http://127.0.0.1:${server.start(0)}")
    private val cache = MemCache { 1L }
    private val direct = Executor { it.run() }
    private val logs = mutableListOf<String>()

    @AfterEach
    fun stop() = server.stop()

    /** Stores the page the server gives, as the episode screen does. */
    private fun fetch(show: String, episode: String) {
        val answer = transport.exchange(episodePageRequest(show, episode, null)!!) as SyncAnswer.Http
        assertEquals(200, answer.status)
        cache.put(episodeKey(show, episode), answer.etag, answer.body)
    }

    @Test
    fun pageWithAndWithoutTranscript() {
        fetch("morning-brief", "morning-brief-1")
        fetch("morning-brief", "morning-brief-2")
        val c = TranscriptController(cache, direct, direct, { 5L }, { _, line -> logs += line })
        c.forEpisode("morning-brief", "morning-brief-1")
        assertTrue(c.state.loaded)
        assertTrue(c.state.transcript!!.lines.isNotEmpty())
        c.forEpisode("morning-brief", "morning-brief-2")
        assertTrue(c.state.loaded)
        assertNull(c.state.transcript)
        assertEquals("transcript none from=EPISODE", logs.last())
    }

    @Test
    fun lateLoadAfterCloseIsDropped() {
        fetch("morning-brief", "morning-brief-1")
        val queued = mutableListOf<Runnable>()
        val c = TranscriptController(cache, direct, { queued += it }, { 5L }, { _, _ -> })
        c.forEpisode("morning-brief", "morning-brief-1")
        c.close()
        queued.forEach { it.run() }
        assertNull(c.state.transcript)
        assertEquals(false, c.state.loaded)
    }
}
