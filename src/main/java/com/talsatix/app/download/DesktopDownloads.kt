/*
 * The desktop download manager: keeps the download rows in the LocalStore, fetches each queued
 * item's media URL into a file under the program's home folder one at a time, and serves the
 * manual controls (DownloadsControls) and auto download (AutoSink).
 */
package com.talsatix.app.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.StartDecision
import com.talsatix.shared.download.downloadable
import com.talsatix.shared.download.percentOf
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.ui.strings.OcStr
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executor

/**
 * Downloads into `<home>/downloads`. Transfers run one at a time on [worker]; the visible state
 * ([ui]) is published on [main]; [DesktopDownloadSlots] shows it. [playing] names the now-playing item, [say] shows an
 * announcement. Auto rows count against the auto-download cap; [pause] stops the transfer in
 * flight (its partial file stays and is resumed), [remove] stops it and deletes its file.
 */
class DesktopDownloads(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    home: File,
    private val worker: Executor,
    private val main: Executor,
    private val playing: () -> String? = { null },
    private val say: (OcStr) -> Unit = {},
    private val log: (String) -> Unit = {},
    private val nowMs: () -> Long = { ocNowMs() },
) : AutoSink, DownloadsControls {
    private val dir = File(home, "downloads")

    /** The current rows and live percents, for the screens. */
    var ui: DownloadsUi by mutableStateOf(DownloadsUi())
        private set

    override var autoListener: AutoListener? = null

    /** A desktop's network is taken as unmetered: nothing waits for Wi-Fi. */
    override val unmetered: Boolean = true

    private val cap = CapGuard(Long.MAX_VALUE, onHit = { id -> autoListener?.onCapHit(id) }, log = log)
    private val lock = Any()

    /** The account each queued item was asked for under, by item id. */
    private val owners = LinkedHashMap<String, AccountId>()
    private val stopped = HashSet<String>()
    private var paused = false
    private var active: String? = null
    private var running = false

    init {
        cap.seed(store().autoItems().filter { it.state == DownloadState.DONE }.associate { it.item.id to it.bytesDone })
    }

    // ---- AutoSink ------------------------------------------------------------------------------

    override fun freeBytes(): Long = dir.apply { mkdirs() }.usableSpace

    override fun playing(): String? = playing.invoke()

    override fun addAuto(item: PlayableItem, onResult: (DownloadAdd) -> Unit) {
        onResult(add(account(), item, DownloadOrigin.AUTO))
    }

    override fun removeAuto(rows: List<Pair<AccountId, String>>) {
        for ((acct, id) in rows) drop(acct, id)
        changed()
    }

    override fun setCap(bytes: Long) {
        cap.limit = bytes
    }

    override fun watchNetwork(keep: Boolean) {
        if (keep) autoListener?.onNetwork(unmetered)
    }

    // ---- DownloadsControls ---------------------------------------------------------------------

    override fun addManual(item: PlayableItem, onResult: (DownloadAdd) -> Unit) {
        onResult(add(account(), item, DownloadOrigin.MANUAL))
    }

    override fun manualDecision(): StartDecision = if (unmetered) StartDecision.START else StartDecision.ASK

    override fun addManualWifi(items: List<PlayableItem>) {
        items.forEach { add(account(), it, DownloadOrigin.MANUAL) }
    }

    override fun addBook(items: List<PlayableItem>) {
        if (!hasRoomForBook()) return
        items.forEach { add(account(), it, DownloadOrigin.MANUAL) }
    }

    override fun hasRoomForBook(): Boolean = freeBytes() >= MIN_FREE_BYTES

    override fun say(key: OcStr) = say.invoke(key)

    override fun remove(itemIds: List<String>) {
        val acct = account()
        itemIds.forEach { drop(acct, it) }
        changed()
    }

    override fun retry(itemId: String) {
        val acct = account()
        val row = store().downloads(acct).firstOrNull { it.item.id == itemId } ?: return
        if (row.state != DownloadState.FAILED) return
        queue(acct, row.copy(state = DownloadState.QUEUED, failure = null))
    }

    /** Stops the transfer in flight; queued rows wait until [resume]. */
    fun pause() {
        synchronized(lock) {
            paused = true
            active?.let { stopped.add(it) }
        }
    }

    /** Starts the queued transfers again; false when nothing waits. */
    fun resume(): Boolean {
        synchronized(lock) {
            paused = false
            stopped.clear()
        }
        val waiting = store().downloads(account()).any { it.state != DownloadState.DONE && it.state != DownloadState.FAILED }
        if (waiting) requeueUnfinished()
        return waiting
    }

    /** Re-reads the rows into [ui]; the host calls it once the store is open. */
    fun refresh() {
        val rows = store().downloads(account())
        main.execute { ui = ui.copy(rows = rows, percent = ui.percent.filterKeys { id -> rows.any { it.item.id == id } }) }
    }

    // ---- rows and transfers --------------------------------------------------------------------

    private fun add(acct: AccountId, item: PlayableItem, origin: DownloadOrigin): DownloadAdd {
        downloadable(item)?.let { return it }
        val row = store().downloads(acct).firstOrNull { it.item.id == item.id }
        if (row != null && row.state != DownloadState.FAILED) return DownloadAdd.ALREADY
        if (freeBytes() < MIN_FREE_BYTES) return DownloadAdd.REFUSED_DISK_FULL
        val parent = item.ref?.parentId
        val fresh = DownloadRow(item, DownloadState.QUEUED, origin, parent, item.ref?.chapterNumber, addedAtMs = nowMs())
        queue(acct, row?.copy(state = DownloadState.QUEUED, failure = null, origin = origin) ?: fresh)
        log("download add id=${item.id} origin=$origin again=${row != null}")
        return if (row != null) DownloadAdd.REQUEUED else DownloadAdd.QUEUED
    }

    private fun queue(acct: AccountId, row: DownloadRow) {
        store().putDownload(acct, row)
        if (row.origin == DownloadOrigin.AUTO) cap.track(row.item.id, row.bytesDone)
        synchronized(lock) {
            owners[row.item.id] = acct
            stopped.remove(row.item.id)
        }
        refresh()
        pump()
    }

    private fun requeueUnfinished() {
        val acct = account()
        store().downloads(acct).filter { it.state == DownloadState.QUEUED || it.state == DownloadState.DOWNLOADING }
            .forEach { queue(acct, it.copy(state = DownloadState.QUEUED)) }
    }

    /** Stops and forgets one item: its row, its file and its partial file. */
    private fun drop(acct: AccountId, id: String) {
        val row = store().downloads(acct).firstOrNull { it.item.id == id }
        synchronized(lock) {
            stopped.add(id)
            owners.remove(id)
        }
        store().removeDownload(acct, id)
        cap.untrack(id)
        fileOf(id).delete()
        partOf(id).delete()
        if (row != null) log("download remove id=$id state=${row.state}")
        refresh()
    }

    private fun pump() {
        synchronized(lock) {
            if (running || paused) return
            running = true
        }
        worker.execute {
            try {
                while (true) {
                    val (id, acct) = synchronized(lock) { if (paused) null else owners.entries.firstOrNull()?.toPair() } ?: break
                    synchronized(lock) { owners.remove(id); active = id }
                    val row = store().downloads(acct).firstOrNull { it.item.id == id && it.state == DownloadState.QUEUED } ?: continue
                    fetch(acct, row)
                }
            } finally {
                synchronized(lock) { running = false; active = null }
            }
            // An add that came in while the loop was ending starts its own pass.
            if (synchronized(lock) { owners.isNotEmpty() && !paused }) pump()
        }
    }

    private fun isStopped(id: String): Boolean = synchronized(lock) { id in stopped }

    /** Fetches [row]'s media into its file, resuming a partial file with a range request. */
    private fun fetch(acct: AccountId, row: DownloadRow) {
        val id = row.item.id
        val part = partOf(id)
        var done = if (part.exists()) part.length() else 0L
        var current = row.copy(state = DownloadState.DOWNLOADING, bytesDone = done)
        store().putDownload(acct, current)
        refresh()
        val auto = row.origin == DownloadOrigin.AUTO
        if (auto && !cap.onOpen(id, done, row.bytesTotal?.minus(done) ?: -1)) return fail(acct, current, DownloadFailure.DISK_FULL)
        val conn = try {
            (URI(row.item.source).toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                if (done > 0) setRequestProperty("Range", "bytes=$done-")
            }
        } catch (e: Exception) {
            return fail(acct, current, DownloadFailure.NETWORK)
        }
        try {
            val status = conn.responseCode
            if (status == 404 || status == 410) return fail(acct, current, DownloadFailure.GONE)
            // The kept partial file does not fit the server's file; the next try starts from the beginning.
            if (status == 416 && done > 0) part.delete()
            if (status !in 200..299) return fail(acct, current, DownloadFailure.HTTP)
            // A server that ignores the range sends the whole file again.
            if (status != 206) done = 0
            val length = conn.contentLengthLong.takeIf { it >= 0 }?.let { it + done }
            if (length != null && length - done > freeBytes()) return fail(acct, current, DownloadFailure.DISK_FULL)
            current = current.copy(bytesDone = done, bytesTotal = length)
            var shownAt = 0L
            conn.inputStream.use { input ->
                FileOutputStream(part, done > 0).use { out ->
                    val buf = ByteArray(CHUNK)
                    while (true) {
                        if (isStopped(id)) {
                            if (synchronized(lock) { paused }) store().putDownload(acct, current.copy(state = DownloadState.QUEUED))
                            refresh()
                            return
                        }
                        val n = input.read(buf)
                        if (n < 0) break
                        if (isStopped(id)) continue
                        if (auto && !cap.onRead(id, n)) return fail(acct, current, DownloadFailure.DISK_FULL)
                        out.write(buf, 0, n)
                        done += n
                        current = current.copy(bytesDone = done)
                        if (nowMs() - shownAt >= SHOW_EVERY_MS) {
                            shownAt = nowMs()
                            store().putDownload(acct, current)
                            publishPercent(id, current)
                        }
                    }
                }
            }
            if (isStopped(id)) return
            val file = fileOf(id)
            if (!part.renameTo(file)) return fail(acct, current, DownloadFailure.DISK_FULL)
            if (auto) cap.track(id, done)
            store().putDownload(acct, current.copy(state = DownloadState.DONE, bytesTotal = done, file = file.path))
            log("download done id=$id bytes=$done")
            changed()
        } catch (e: IOException) {
            if (!isStopped(id)) fail(acct, current, if (freeBytes() < CHUNK) DownloadFailure.DISK_FULL else DownloadFailure.NETWORK)
        } finally {
            conn.disconnect()
        }
    }

    private fun fail(acct: AccountId, row: DownloadRow, why: DownloadFailure) {
        if (isStopped(row.item.id)) return
        store().putDownload(acct, row.copy(state = DownloadState.FAILED, failure = why))
        log("download failed id=${row.item.id} why=$why")
        changed()
    }

    private fun publishPercent(id: String, row: DownloadRow) {
        val rows = store().downloads(account())
        val percent = percentOf(row.bytesDone, row.bytesTotal)
        main.execute { ui = ui.copy(rows = rows, percent = if (percent == null) ui.percent - id else ui.percent + (id to percent)) }
    }

    private fun changed() {
        refresh()
        autoListener?.onChanged()
    }

    private fun fileOf(id: String) = File(dir, safe(id) + ".media")
    private fun partOf(id: String) = File(dir, safe(id) + ".media.part")

    private companion object {
        /** The free space a new download (or a whole book) needs. */
        const val MIN_FREE_BYTES = 64L * 1024 * 1024
        const val CHUNK = 64 * 1024
        const val TIMEOUT_MS = 20_000
        const val SHOW_EVERY_MS = 250L

        fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
