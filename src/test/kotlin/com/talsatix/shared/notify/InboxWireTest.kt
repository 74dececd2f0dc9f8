/*
 * Tests InboxWire, which builds inbox requests and reads their JSON answers into an InboxPage. The
 * first test parses fixed bodies; the second starts a StubServer on a free port, takes a token
 * from the seed for a test account, and sends each SyncRequest itself through java.net.http with a
 * bearer header to page through the inbox and mark items read. The server is stopped in finally.
 */
package com.talsatix.shared.notify

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.WebDecision
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class InboxWireTest {
    @Test
    fun readsAPageAndRefusesABrokenBody() {
        val page = InboxWire.readInbox(
            """{"items":[{"id":"a","title":"T","action_url":"/podcast/p","created_at":5},{"title":"no id"}],"next":"2","unread":1}""",
        )!!
        // The item without an id is dropped rather than failing the page; the kept item gets false
        // for its last field, and next and unread come from the top-level fields.
        assertEquals(InboxPage(listOf(InboxItem("a", "T", "/podcast/p", 5, false)), "2", 1), page)
        // inboxTarget routes an action URL like a web link, so a podcast path opens the Show
        // screen natively.
        assertEquals(WebDecision.Native(Screen.Show("p")), inboxTarget(page.items[0].actionUrl))
        // A body without an items list is refused with null.
        assertNull(InboxWire.readInbox("""{"next":null}"""))
    }

    @Test
    fun pagesAndMarksReadThroughTheServer() {
        val seed = Seed(File("stubs/seed"))
        val server = StubServer(seed)
        val port = server.start(0)
        val token = seed.issueToken("acct-test-listener")
        val who = AccountId("acct-test-listener")
        fun send(r: SyncRequest): String {
            // Query entries are joined as key=value after a leading ?, with no URL-encoding, so
            // values used here must not need escaping.
            val q = r.query?.entries?.joinToString("&", "?") { "${it.key}=${it.value}" }.orEmpty()
            val b = HttpRequest.newBuilder(URI("http://127.0.0.1:$port${r.path}$q")).header("Authorization", "Bearer $token")
                .method(r.method, r.body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            val a = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString())
            return a.body()
        }
        try {
            val first = InboxWire.readInbox(send(InboxWire.inboxRequest(who, null)))!!
            val second = InboxWire.readInbox(send(InboxWire.inboxRequest(who, first.next)))!!
            // The two pages together hold four items in order, so the first page's next cursor
            // leads to the second.
            assertEquals(listOf("n1", "n2", "n3", "n4"), (first.items + second.items).map { it.id })
            send(InboxWire.markReadRequest(who, "n2"))
            // After n2 is marked read the server reports 4 unread.
            assertEquals(4, InboxWire.readInbox(send(InboxWire.inboxRequest(who, null)))!!.unread)
            // A null id marks every item read, bringing unread to 0.
            send(InboxWire.markReadRequest(who, null))
            assertEquals(0, InboxWire.readInbox(send(InboxWire.inboxRequest(who, null)))!!.unread)
        } finally {
            server.stop()
        }
    }
}
