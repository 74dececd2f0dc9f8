package com.talsatix.app.store

import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.library.fillRecord
import com.talsatix.shared.library.fillRequest
import com.talsatix.shared.library.fillSaysGone
import com.talsatix.shared.library.goneKey
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.SeenRecord
import com.talsatix.shared.store.UnfilledRow
import com.talsatix.shared.store.WriteResult
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

private const val TAG = "OcLibrary"
private const val GONE_SETTING = "library.gone"
private const val GONE_TTL_MS = 7L * 24 * 60 * 60 * 1000
private const val GONE_MAX = 500

/**
 * Fills Library rows that have no local record yet, one request per row, in passes of up to 20 rows.
 *
 * Rows the server reports as gone are remembered on the device for [GONE_TTL_MS] and not asked for again.
 */
class LibraryFill(
    private val store: () -> LocalStore,
    private val transport: SyncTransport,
    /** Where the store is read and written, and where the fill state lives. */
    private val io: Executor,
    /** Where a blocking network exchange may run. */
    private val net: Executor,
    private val nowMs: () -> Long,
    private val log: (tag: String, message: String) -> Unit,
    private val origin: String = "https://catalog.example",
) {
    /** Called after new rows have been learned to be gone. */
    var onGone: () -> Unit = {}

    /** Whether a fill pass is in flight. */
    var onBusy: (Boolean) -> Unit = {}

    /** Called after a pass has stored the records it fetched. */
    var onFilled: () -> Unit = {}

    /** `kind:id` keys not to ask for again this session, including the rows remembered as gone. */
    private val definite = HashSet<String>()

    /** Rows remembered as gone across launches. */
    private val gone = HashSet<String>()
    /** When each [gone] row was learned, so the mark expires. */
    private val goneAt = HashMap<String, Long>()
    private var loaded = false
    private var running = false

    /** Reads the remembered gone rows once, skipping any older than [GONE_TTL_MS]. */
    private fun loadGone() {
        if (loaded) return
        // Set before reading, so a failed or empty read is not retried this session.
        loaded = true
        val raw = runCatching { store().setting(AccountId.DEVICE, GONE_SETTING) }.getOrNull() ?: return
        val now = nowMs()
        for (line in raw.lineSequence()) {
            // Lines without a '|' or with a non-numeric time are skipped; the key may itself
            // contain '|', since only the last one splits.
            val at = line.substringAfterLast('|', "").toLongOrNull() ?: continue
            val key = line.substringBeforeLast('|')
            // Drops marks older than GONE_TTL_MS (604,800,000 ms) and also those stamped later
            // than now, where the difference is negative.
            if (key.isEmpty() || now - at !in 0..GONE_TTL_MS) continue
            goneAt[key] = at
            gone += key
            definite += key
        }
        // Rows already shown before the marks were read are hidden on the next read.
        if (gone.isNotEmpty()) onGone()
    }

    /** Stores the newest [GONE_MAX] gone rows as `key|time` lines. */
    private fun saveGone() {
        // Newest first, so when over GONE_MAX the oldest marks are the ones dropped.
        val blob = goneAt.entries.sortedByDescending { it.value }.take(GONE_MAX)
            .joinToString("\n") { "${it.key}|${it.value}" }
        // A failed write is ignored; the marks still hold in memory for this session.
        runCatching { store().putSetting(AccountId.DEVICE, GONE_SETTING, blob, false) }
    }

    /** A copy of the keys remembered as gone. */
    fun goneKeys(): Set<String> = HashSet(gone)

    private fun key(row: UnfilledRow) = "${row.kind.name}:${row.id}"

    /** How many rows are not being asked for again. */
    fun skipped(): Int = definite.size

    /** Whether the store still has no record for this row; assumed so when the read fails. */
    private fun stillUnfilled(account: AccountId, row: UnfilledRow): Boolean =
        runCatching { store().readRecord(account, row.kind, row.id) == null }.getOrDefault(true)

    /** Ask for up to 20 of these rows. Ignored while a pass runs. */
    fun request(account: AccountId, rows: List<UnfilledRow>) {
        io.execute {
            // A request made while a pass runs is dropped, not queued.
            if (running) return@execute
            loadGone()
            val todo = rows.filter { key(it) !in definite }.filter { stillUnfilled(account, it) }.take(20)
            if (todo.isEmpty()) return@execute
            running = true
            onBusy(true)
            // The exchange blocks on the network, so it runs on `net`; the store is touched only on `io`.
            net.execute { pass(account, todo) }
        }
    }

    /** The next up to 20 unfilled rows that may still be asked for. */
    private fun next(account: AccountId): List<UnfilledRow> =
        runCatching { store().unfilled(account, 20 + definite.size) }.getOrElse { emptyList() }
            .filter { key(it) !in definite }.take(20)

    /** One request per row, then the results are applied on `io` and the next batch is started if any. */
    private fun pass(account: AccountId, todo: List<UnfilledRow>) {
        val records = ArrayList<SeenRecord>()
        val denied = ArrayList<String>()
        val missing = ArrayList<String>()
        var stopped = "NONE" // why the pass ended early; "NONE" when it worked the whole batch
        for (row in todo) {
            val request = fillRequest(row.kind, row.slug)
            if (request == null) {
                // No request can be built for this row.
                denied += key(row)
                continue
            }
            val result = exchangeLeg(transport, request, "library", nowMs) { log(TAG, it) }
            when (result.outcome) {
                FetchOutcome.OK -> {
                    val record = result.answer?.body?.let { fillRecord(row.kind, row.id, it, origin) }
                    if (record != null) records += record else denied += key(row)
                }
                // The server is unreachable: stop the pass.
                FetchOutcome.DOWN -> { stopped = "DOWN"; break }
                else -> {
                    denied += key(row)
                    if (fillSaysGone(result.outcome, result.answer?.status)) missing += goneKey(row.kind, row.id)
                }
            }
        }
        io.execute {
            var changed = false
            // Starts true when there is nothing to write, so a pass that filled nothing can still
            // move on to the next batch.
            var stored = records.isEmpty()
            var more: List<UnfilledRow> = emptyList()
            try {
                if (records.isNotEmpty()) {
                    stored = runCatching { store().putSeen(account, records) == WriteResult.COMMITTED }.getOrDefault(false)
                }
                // Every denied row is skipped for the rest of the session; only the gone ones
                // outlive it.
                definite += denied
                // True only when a key not already known was added, so onGone fires only on new
                // gone rows.
                changed = gone.addAll(missing)
                if (missing.isNotEmpty()) {
                    // getOrPut keeps the first time a row was learned gone, so learning it again
                    // does not extend its mark.
                    val now = nowMs(); for (k in missing) goneAt.getOrPut(k) { now }; saveGone()
                }
                // Continues only when the batch was worked through and any records committed; a
                // DOWN stop or a failed write ends the run.
                if (stopped == "NONE" && stored) more = next(account)
            } finally {
                // Release the gate unless another pass follows.
                if (more.isEmpty()) running = false
            }
            log(
                TAG,
                "fill asked=${todo.size} filled=${records.size} definite=${denied.size}" +
                    " stop=$stopped" +
                    if (stored) "" else " stored=false",
            )
            // While more batches follow, running stays true and onBusy is not reset between
            // passes.
            if (more.isEmpty()) onBusy(false) else net.execute { pass(account, more) }
            if (changed) onGone()
            if (stored && records.isNotEmpty()) onFilled()
        }
    }
}
