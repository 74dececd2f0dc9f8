/*
 * Exercises the show, episode, rating and clip list requests end to end against a stub server
 * seeded from the stubs folder, sending them through the desktop HTTP transport with a token
 * issued for one test account. Each check builds a request, exchanges it and hands the HTTP body
 * to the matching parser, so a wrong path, header or body format shows up as a null parse or a
 * wrong value.
 */
package com.talsatix.shared.library

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.clip.parseClipList
import com.talsatix.shared.clip.clipListRequest
import com.talsatix.shared.rating.MyRating
import com.talsatix.shared.rating.RatingOutcome
import com.talsatix.shared.rating.ResolveRead
import com.talsatix.shared.rating.SongRatingWire
import com.talsatix.shared.show.ShowSort
import com.talsatix.shared.show.episodePageRequest
import com.talsatix.shared.show.parseEpisodePage
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File

class LibraryServerTest {
    private val seed = Seed(File("stubs/seed"))
    private val server = StubServer(seed)
    private val who = AccountId("acct-library-test")
    /**
     * Set in start, since each test gets a freshly started server on a free port.
     */
    private lateinit var origin: String
    private lateinit var transport: HttpSyncTransport

    @BeforeEach
    fun start() {
        origin = "http://127.0.0.1:${server.start(0)}"
        // The transport reads the token through a lambda, which here returns the token the seed
        // issued for this account.
        val token = seed.issueToken(who.value)
        transport = HttpSyncTransport(origin, { token })
    }

    @AfterEach
    fun stop() = server.stop()

    /**
     * Casts to the HTTP answer, so an unreachable answer fails the test with a cast error.
     */
    private fun body(a: SyncAnswer) = (a as SyncAnswer.Http).body

    @Test
    fun showPagesPageInTheAskedOrderAndEpisodePagesCarryChaptersAndTranscript() {
        // Series order across pages 1 and 2 gives season and number pairs 1-1, 1-2, 2-1, 2-2, and
        // only the first page reports a next one.
        val first = parseShowPage(body(transport.exchange(showPageRequest("rock-history", 1, null, ShowSort.SERIES)!!)), origin)!!
        val second = parseShowPage(body(transport.exchange(showPageRequest("rock-history", 2, null, ShowSort.SERIES)!!)), origin)!!
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1, 2 to 2), (first.episodes + second.episodes).map { it.season to it.number })
        assertTrue(first.hasNext)
        assertEquals(false, second.hasNext)
        // Oldest-first order starts the other show at episode p1e4.
        val oldest = parseShowPage(body(transport.exchange(showPageRequest("morning-brief", 1, null, ShowSort.OLDEST)!!)), origin)!!
        assertEquals("p1e4", oldest.episodes.first().id)

        val record = parseEpisodePage(body(transport.exchange(episodePageRequest("morning-brief", "morning-brief-1", null)!!)), origin)!!
        // Chapter starts come back in milliseconds: 0, 7 and 13 minutes.
        assertEquals(listOf(0L, 420_000L, 780_000L), record.chapters.map { it.startMs })
        assertEquals(5, record.transcript!!.lines.size)
    }

    @Test
    fun ratingsAreKeptPerAccountAStaleWriteConflictsAndClipListsPage() {
        // The song is first resolved by its two names to a slug, which every later rating call
        // uses.
        val slug = (SongRatingWire.parseResolve(body(transport.exchange(SongRatingWire.resolveRequest("Nova Lights", "glow")))) as ResolveRead.Found).slug
        // The second put, again sent with null as its last argument, meets the stored rating and
        // is answered with a conflict carrying that rating.
        val set = SongRatingWire.outcome(transport.exchange(SongRatingWire.putRequest(who, slug, 1, null)), true) as RatingOutcome.Done
        val stale = SongRatingWire.outcome(transport.exchange(SongRatingWire.putRequest(who, slug, -1, null)), true)
        assertEquals(RatingOutcome.Conflict(set.rating), stale)
        // Mine for the slug returns the stored rating; after the delete it is empty.
        assertEquals(mapOf(slug to set.rating!!), SongRatingWire.parseMine(body(transport.exchange(SongRatingWire.mineRequest(who, listOf(slug))))))
        transport.exchange(SongRatingWire.deleteRequest(who, slug))
        assertEquals(emptyMap<String, MyRating>(), SongRatingWire.parseMine(body(transport.exchange(SongRatingWire.mineRequest(who, listOf(slug))))))

        val page = parseClipList(body(transport.exchange(clipListRequest(who, null))), origin)!!
        // The second page is asked for with the first page's cursor; together the pages give 6
        // distinct codes.
        val rest = parseClipList(body(transport.exchange(clipListRequest(who, page.nextCursor))), origin)!!
        assertEquals(6, (page.rows + rest.rows).map { it.code }.toSet().size)
    }
}
