package com.talsatix.app.surf

import com.talsatix.app.taste.TasteSettings
import com.talsatix.shared.catalog.EMPTY_SURF_MEMORY
import com.talsatix.shared.catalog.SurfMemory
import com.talsatix.shared.catalog.addNope
import com.talsatix.shared.catalog.decodeSurfMemory
import com.talsatix.shared.catalog.encodeSurfMemory
import com.talsatix.shared.catalog.recordShown
import com.talsatix.shared.catalog.removeNope
import com.talsatix.shared.store.StoreLock
import com.talsatix.shared.store.newStoreLock
import java.util.concurrent.Executor

private const val TAG = "OcSurf"

/**
 * The surf's memory, kept in [TasteSettings]. Reads and writes run on [io]; callers never block on disk.
 */
class SurfMemoryStore(
    private val settings: TasteSettings,
    private val io: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
) {
    @Volatile var current: SurfMemory = EMPTY_SURF_MEMORY
        private set
    private val lock: StoreLock = newStoreLock()
    // A change made before the initial disk read must not be overwritten by it.
    private var touched = false

    /** One disk read at start; until it lands the in-memory (empty) memory applies. */
    fun load() {
        io.execute {
            val read = decodeSurfMemory(settings.get("surf.memory.v1"))
            lock.withLock {
                if (!touched) current = read
            }
            val m = current
            log(TAG, "memory read shown=${m.shown.size} nope=${m.nope.size}")
        }
    }

    fun shown(id: String) = update { it.recordShown(id, nowMs()) }

    fun nope(id: String) = update { it.addNope(id) }

    fun unnope(id: String) = update { it.removeNope(id) }

    /** Clears the memory, in memory and on disk. */
    fun reset() {
        update { EMPTY_SURF_MEMORY }
        log(TAG, "memory reset")
    }

    private fun update(change: (SurfMemory) -> SurfMemory) {
        val next = lock.withLock {
            touched = true
            val n = change(current)
            if (n == current) null else { current = n; n }
        } ?: return
        // The disk write runs on the io executor, off the caller's path.
        io.execute {
            val ok = try {
                settings.put("surf.memory.v1", next.encodeSurfMemory())
            } catch (e: Exception) {
                false
            }
            if (!ok) log(TAG, "memory write failed")
        }
    }
}
