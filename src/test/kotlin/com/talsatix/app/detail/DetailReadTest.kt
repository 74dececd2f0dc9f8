/*
 * Checks DetailRead for artist pages against the StubServer, with every dependency visible to the
 * test. The transport counts each exchange in sent and answers Unreachable while offline is set,
 * the screen cache is an in-memory map, and the executors run work on the calling thread. Because
 * of those executors, open has finished by the time it returns, so ui can be asserted at once. Two
 * DetailRead instances share the map, so the second can show a page the first fetched while the
 * network is down.
 */
package com.talsatix.app.detail

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.music.ArtistPage
import com.talsatix.shared.music.artistPageRequest
import com.talsatix.shared.music.parseArtistPage
import com.talsatix.shared.store.StoredScreen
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

class DetailReadTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val http = HttpSyncTransport(origin)
    private var offline = false
    private var sent = 0
    /**
     * Every exchange counts in sent, even one answered Unreachable, so an unchanged count shows no
     * exchange was attempted.
     */
    private val transport = SyncTransport { r ->
        sent++
        if (offline) SyncAnswer.Unreachable(UnreachableReason.CONNECTION) else http.exchange(r)
    }
    /**
     * Runs each task on the calling thread; it is passed for all three executor parameters.
     */
    private val direct = Executor { it.run() }
    private val screens = mutableMapOf<String, StoredScreen>()
    /**
     * Each put replaces the screen's entry, keeping the etag and body with a time of 0L.
     */
    private val cache = object : ScreenCache {
        override fun read(screen: String): StoredScreen? = screens[screen]
        override fun put(screen: String, etag: String?, body: String) { screens[screen] = StoredScreen(etag, body, 0L) }
    }

    /**
     * Cached screens are keyed "artist:" plus the slug, for example "artist:nova-lights", and rows
     * reports the number of songs on the page.
     */
    private fun read() = DetailRead<ArtistPage>(
        "OcArtist", "artist", cache, transport, direct, direct, direct, { 0L }, { _, _ -> },
        key = { "artist:$it" }, request = ::artistPageRequest, parse = { parseArtistPage(it, origin) },
        rows = { it.songs.size },
    )

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun aReadPageIsShownFromTheCacheOfflineAndUnknownOrMalformedPagesAreNotFound() {
        val first = read()
        first.open("nova-lights")
        assertEquals(DetailState.OK, first.ui.state)
        assertEquals("nova-lights", first.ui.value!!.artist.slug)

        offline = true
        // A new DetailRead, created while the transport is offline, can find nova-lights only
        // through the shared map.
        val again = read()
        again.open("nova-lights")
        assertEquals(DetailState.OK, again.ui.state)
        assertEquals("nova-lights", again.ui.value!!.artist.slug)

        offline = false
        // Back online, a well-formed slug the server does not know gives NOT_FOUND.
        again.open("no-such-artist")
        assertEquals(DetailState.NOT_FOUND, again.ui.state)
        // The count is taken before opening a slug with spaces and punctuation; the unchanged
        // count afterwards shows it was turned away before any exchange.
        val before = sent
        again.open("Not A Slug!")
        assertEquals(DetailState.NOT_FOUND, again.ui.state)
        assertEquals(before, sent)
    }
}
