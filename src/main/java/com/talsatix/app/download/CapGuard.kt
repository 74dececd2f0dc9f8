package com.talsatix.app.download

import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.platform.ocSleepMs
import com.talsatix.shared.store.newStoreLock

/** Keeps the bytes of tracked downloads within a limit, refusing opens and reads that would exceed it. **/
class CapGuard(limit: Long, private val onHit: (String) -> Unit = {}, private val log: (String) -> Unit = {}) {
    /** The quota, read on each check so a change applies to the next one. */
    @Volatile var limit: Long = limit

    /** Bytes on disk per tracked id, guarded by `lock`. */
    private val onDisk = HashMap<String, Long>()
    private val lock = newStoreLock()

    /** Set once the initial seed is done. */
    @Volatile private var seeded = false

    /** Merge the given sizes in, keeping the larger of the known and given size per id. **/
    fun seed(items: Map<String, Long>) {
        // Keeping the larger size stops an older seed figure from shrinking a size already grown
        // by reads; an unknown id starts at 0.
        lock.withLock { for ((id, bytes) in items) onDisk[id] = maxOf(onDisk[id] ?: 0, bytes) }
        // Set after the merge, so a waiter that sees it also sees the seeded sizes.
        seeded = true
    }

    /** Wait up to [millis] for the seed; returns false on timeout. **/
    fun awaitSeeded(millis: Long): Boolean {
        val deadline = ocNowMs() + millis
        while (!seeded) {
            // The deadline is checked before each sleep, so a wait can overrun by up to one poll.
            if (ocNowMs() >= deadline) return false
            ocSleepMs(POLL_MS)
        }
        return true
    }

    /** Record the given size for an id, replacing any earlier one. **/
    fun track(id: String, bytes: Long) = lock.withLock { onDisk[id] = bytes }

    /** Stop tracking an id so its bytes no longer count. **/
    fun untrack(id: String) { lock.withLock { onDisk.remove(id) } }

    fun isTracked(id: String): Boolean = lock.withLock { onDisk.containsKey(id) }

    /** A snapshot of the tracked ids. **/
    fun trackedIds(): Set<String> = lock.withLock { onDisk.keys.toSet() }

    /** Total tracked bytes. **/
    fun usage(): Long = lock.withLock { onDisk.values.sum() }

    /** Untracked ids always pass; a tracked one is refused if its held size plus [length] would exceed the limit. **/
    fun onOpen(id: String, position: Long, length: Long): Boolean {
        var used = 0L
        val ok = lock.withLock {
            val mine = onDisk[id] ?: return@withLock true
            // A resume past the known size counts from the resume point.
            val held = maxOf(mine, position)
            // This runs with the lock already held, so usage() takes it again.
            val others = usage() - mine
            // A negative length always passes. With limit 1000 and others 900, held 150 plus
            // length 50 is refused.
            if (length >= 0 && others + held + length > limit) { used = usage(); return@withLock false }
            onDisk[id] = held
            true
        }
        if (ok) return true
        // The log and onHit run outside the lock.
        log("auto cap refuse at=OPEN limit=$limit used=$used")
        onHit(id)
        return false
    }

    /** Untracked ids always pass; a tracked one grows by [n] only while the total stays within the limit. **/
    fun onRead(id: String, n: Int): Boolean {
        var used = 0L
        val ok = lock.withLock {
            val mine = onDisk[id] ?: return@withLock true
            used = usage()
            // With limit 1000, used 990 and n 16, the read is refused and nothing is added.
            if (used + n <= limit) { onDisk[id] = mine + n; true } else false
        }
        if (ok) return true
        log("auto cap refuse at=READ limit=$limit used=$used")
        onHit(id)
        return false
    }

    private companion object { const val POLL_MS = 10L }
}
