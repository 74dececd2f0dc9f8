// The notification inbox's controller: reads its pages from the server and marks items read.
package com.talsatix.app.notify

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.notify.InboxItem
import com.talsatix.shared.notify.InboxPage
import com.talsatix.shared.notify.InboxWire
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** Log tag for this controller's events. */
private const val TAG = "OcInbox"

/** Where the inbox list stands. */
enum class InboxPhase { IDLE, LOADING, READY, ERROR, OFFLINE }

/**
 * Owns the inbox list of the signed-in account. [open] reads the first page, [more] the next
 * one, [markRead] and [markAllRead] mark items read at once and then tell the server; a write the
 * server refuses puts the items back and counts a failure. Requests run on [net], state changes
 * on [main].
 */
class InboxController(
    private val account: () -> AccountId?,
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    private val log: (tag: String, line: String) -> Unit = { _, _ -> },
) {
    /** The items read so far, newest first as the server sends them. */
    var items: List<InboxItem> by mutableStateOf(emptyList())
        private set

    /** The unread count the server last reported, less the items marked read since. */
    var unread by mutableIntStateOf(0)
        private set

    var phase by mutableStateOf(InboxPhase.IDLE)
        private set

    /** True while a further page is being read. */
    var loadingMore by mutableStateOf(false)
        private set

    /** Count of writes the server refused or never answered. */
    var failures by mutableIntStateOf(0)
        private set

    /** The next page's cursor; null when the last page is in. */
    private var next: String? = null

    /** Open generation: a page is applied only if no newer open has started. */
    private var ticket = 0

    /** True when the server has a further page. */
    val hasMore: Boolean get() = next != null

    private fun send(request: SyncRequest): SyncAnswer? =
        try {
            transport.exchange(request)
        } catch (e: Exception) {
            null
        }

    /** Reads the first page again; the rows on screen stay until it lands. */
    fun open() {
        val who = account() ?: return
        val generation = ++ticket
        phase = if (items.isEmpty()) InboxPhase.LOADING else phase
        net.execute {
            val answer = send(InboxWire.inboxRequest(who, null))
            main.execute {
                if (generation != ticket) return@execute
                val page = pageOf(answer)
                if (page == null) {
                    phase = if (answer is SyncAnswer.Http) InboxPhase.ERROR else InboxPhase.OFFLINE
                    log(TAG, "open result=${phase.name}")
                    return@execute
                }
                items = page.items
                unread = page.unread
                next = page.next
                phase = InboxPhase.READY
                log(TAG, "open result=OK rows=${page.items.size} unread=${page.unread} more=${page.next != null}")
            }
        }
    }

    /** Reads the next page and appends it; does nothing at the end or while a page is on its way. */
    fun more() {
        val who = account() ?: return
        val cursor = next ?: return
        if (loadingMore) return
        loadingMore = true
        val generation = ticket
        net.execute {
            val answer = send(InboxWire.inboxRequest(who, cursor))
            main.execute {
                loadingMore = false
                if (generation != ticket) return@execute
                val page = pageOf(answer)
                if (page == null) {
                    failures++
                    log(TAG, "more result=FAIL")
                    return@execute
                }
                // An item already listed (the list moved on the server) is not shown twice.
                val known = items.mapTo(HashSet()) { it.id }
                items = items + page.items.filter { it.id !in known }
                unread = page.unread
                next = page.next
                log(TAG, "more result=OK rows=${page.items.size} more=${page.next != null}")
            }
        }
    }

    /** Marks one item read; an item already read sends nothing. */
    fun markRead(id: String) {
        val item = items.firstOrNull { it.id == id } ?: return
        if (item.read) return
        write(id, listOf(id))
    }

    /** Marks every listed item read; with none unread nothing is sent. */
    fun markAllRead() {
        val ids = items.filter { !it.read }.map { it.id }
        if (ids.isEmpty() && unread == 0) return
        write(null, ids)
    }

    /** Counts a failed action (an item whose link opens nothing) so the screen can say so. */
    fun actionFailed() {
        failures++
    }

    private fun write(id: String?, ids: List<String>) {
        val who = account() ?: return
        val before = items
        val unreadBefore = unread
        items = items.map { if (it.id in ids) it.copy(read = true) else it }
        unread = if (id == null) 0 else (unread - 1).coerceAtLeast(0)
        val dropped = unreadBefore - unread
        net.execute {
            val answer = send(InboxWire.markReadRequest(who, id))
            val ok = answer is SyncAnswer.Http && answer.status in 200..299
            main.execute {
                log(TAG, "read scope=${if (id == null) "all" else "one"} result=${if (ok) "OK" else "FAIL"}")
                if (ok) return@execute
                // Only the items this write changed go back to unread.
                items = items.map { now -> if (now.id in ids) before.firstOrNull { it.id == now.id } ?: now else now }
                unread += dropped
                failures++
            }
        }
    }

    private fun pageOf(answer: SyncAnswer?): InboxPage? {
        val reply = answer as? SyncAnswer.Http ?: return null
        return if (reply.status == 200) InboxWire.readInbox(reply.body) else null
    }
}
