/*
 * Drives FollowedSource end to end against a local StubServer and a LocalStore in a temp
 * directory. It adds personal feeds, syncs them into the subscription list, reads their pages,
 * orders slugs by when they were read, and removes a feed again. The transport, store and account
 * are handed over as lambdas, so the source writes into the same store the assertions read.
 */
package com.talsatix.shared.sources

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class FollowedSourceTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun personalFeedsFollowSyncIntoTheLibraryReadTheirPagesAndGo() {
        val seed = Seed(File("stubs/seed"))
        val server = StubServer(seed)
        // Port 0 lets the system pick a free port, and the returned port builds the origin.
        val origin = "http://127.0.0.1:${server.start(0)}"
        val who = AccountId("acct-sources-test")
        val token = seed.issueToken(who.value)
        val store = LocalStore(dir) { 1_000 }
        try {
            val source = FollowedSource(HttpSyncTransport(origin, { token }), { store }, { who }, origin)
            // Input that is not a URL fails before any request is made.
            assertEquals(AddOutcome.Failed(PersonalFeedError.INVALID_FEED_URL), source.personal.add(who, "not a url"))
            assertTrue(source.personal.add(who, "https://feeds.example/garden-talk.xml") is AddOutcome.Personal)
            // Adding the same feed URL a second time is not an error; it reports alreadyFollowed =
            // true.
            assertEquals(AddOutcome.Personal(alreadyFollowed = true), source.personal.add(who, "https://feeds.example/garden-talk.xml"))
            // A web page address resolves to a catalog show rather than a personal feed.
            assertTrue(source.personal.add(who, "https://site.example/podcast/jazz-notes") is AddOutcome.Show)
            source.syncPersonal(RefreshBudget.desktop(1_000))
            val row = store.libraryRows(who, LibraryList.SUBSCRIPTION).single { isPersonalId(it.id) }
            // pageFetch takes a fallback fetcher. The personal slug is answered by the source
            // itself, with episodes carrying source-local ids.
            val page = source.pageFetch { ShowFetch.Missing }(row.slug!!) as ShowFetch.Got
            assertTrue(page.page.episodes.all { isSourceLocalId(it.id) })
            // The pause puts the next read strictly later than the first, so order can tell the
            // two apart.
            Thread.sleep(5)
            // "jazz-notes" was added as a show, not a personal feed, so the request reaches the
            // fallback and returns Missing.
            assertEquals(ShowFetch.Missing, source.pageFetch { ShowFetch.Missing }("jazz-notes"))
            val order = source.order(listOf("b" to "jazz-notes", "a" to row.slug!!, "c" to "never-read"))
            // Traced: "never-read" has no read and comes first, then the personal slug (read
            // first), then "jazz-notes" (read last).
            assertEquals(listOf("c", "a", "b"), order.map { it.first })
            val feedId = row.id.removePrefix(PERSONAL_PREFIX)
            assertEquals(PersonalResult.Ok(Unit), source.personal.remove(who, feedId))
            // Removing the same feed a second time reports NOT_FOUND.
            assertEquals(PersonalResult.Err(PersonalFeedError.NOT_FOUND), source.personal.remove(who, feedId))
            source.syncPersonal(RefreshBudget.desktop(2_000))
            // A later sync drops the removed feed's row from the library.
            assertTrue(store.libraryRows(who, LibraryList.SUBSCRIPTION).none { isPersonalId(it.id) })
        } finally {
            server.stop()
        }
    }
}
