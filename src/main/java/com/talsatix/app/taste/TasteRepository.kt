package com.talsatix.app.taste

import com.talsatix.shared.store.StoreLock
import com.talsatix.shared.store.newStoreLock
import com.talsatix.shared.taste.DeviceTaste
import com.talsatix.shared.taste.DeviceWave
import com.talsatix.shared.taste.EMPTY_TASTE
import com.talsatix.shared.taste.PickKind
import com.talsatix.shared.taste.TasteRead
import com.talsatix.shared.taste.applyPick
import com.talsatix.shared.taste.applyWaveSeed
import com.talsatix.shared.taste.decodeTaste
import com.talsatix.shared.taste.encodeTaste
import java.util.concurrent.Executor

private const val TAG = "OcTaste"

/**
 * Holds the device taste. [current] is the in-RAM truth every pick
 * updates; [load] is the only moment the settings store is read.
 *
 * Every change writes RAM synchronously and SERIALISES the store write
 * on the injected [io] executor, so sequential changes can never hit the
 * disk out of order.
 */
class TasteRepository(
    private val settings: TasteSettings,
    private val io: Executor,
    private val log: (String, String) -> Unit,
) {
    /**
     * Volatile lets threads that never take the lock still see the latest published snapshot.
     */
    @Volatile
    var current: DeviceTaste = EMPTY_TASTE
        private set

    private val lock: StoreLock = newStoreLock()
    /**
     * Guarded by lock. Set by every update and checked by load.
     */
    private var touched = false

    /**
     * Read the store once (serialised after any already-queued write) and
     * keep it — UNLESS a change already happened, because then taps are
     * fresher than disk and must not be clobbered. The log line says WHAT
     * was read.
     */
    fun load() =
        io.execute {
            // Decoding runs outside the lock. Empty and Bad both fall back to EMPTY_TASTE, and
            // only source tells them apart in the log.
            val (source, taste) = when (val read = decodeTaste(settings.get("taste.v1"))) {
                TasteRead.Empty -> "EMPTY" to EMPTY_TASTE
                TasteRead.Bad -> "BAD" to EMPTY_TASTE
                is TasteRead.Ok -> "OK" to read.taste
            }
            lock.withLock {
                // An update made after load was queued has set RAM, but its write is queued behind
                // this task. Taking disk here would drop it, so the stored taste is ignored once
                // touched.
                if (!touched) current = taste
            }
            val t = current
            log(
                TAG,
                "read source=$source stations=${t.stations.size} " +
                    "genres=${t.genres.size} artists=${t.artists.size} " +
                    "wave=${t.wave?.id ?: "none"} signals=${t.signals}",
            )
        }

    /** A pick was made on [stationId]; [genre] may be null. */
    fun pick(kind: PickKind, stationId: String, genre: String?) {
        // Counts come from the returned snapshot, so a later concurrent change cannot mix into
        // this log line.
        val next = update { applyPick(it, kind, stationId, genre) }
        log(TAG, "pick kind=${kind.name} stations=${next.stations.size} genres=${next.genres.size} signals=${next.signals}")
    }

    /** Remembers the wave [seed] in the taste. */
    fun saveWave(seed: DeviceWave) {
        update { applyWaveSeed(it, seed) }
        log(TAG, "wave wave=${seed.id} media=${seed.media.name} artists=${seed.artists.size} genres=${seed.genres.size}")
    }

    /** Forgets the whole taste. */
    fun reset() {
        // Reset also sets touched and writes EMPTY_TASTE, so a later load will not bring the
        // stored taste back.
        update { EMPTY_TASTE }
        log(TAG, "reset")
    }

    /** Apply [change] under the lock (reader threads see a consistent
     * value), publish it, and queue the disk write after any in-flight one. */
    private fun update(change: (DeviceTaste) -> DeviceTaste): DeviceTaste {
        // Each write carries the snapshot from its own update. Disk order follows update order
        // only if io runs tasks one at a time, in submission order.
        val snapshot = lock.withLock {
            touched = true
            change(current).also { current = it }
        }
        io.execute {
            // A throw inside a queued write must not kill the writes queued
            // behind it — the write is best-effort, the RAM truth stands.
            val json = encodeTaste(snapshot)
            val ok = try {
                settings.put("taste.v1", json)
            } catch (e: Exception) {
                false
            }
            // The size is the UTF-8 byte length of the JSON.
            log(TAG, "write bytes=${json.encodeToByteArray().size} ok=$ok")
        }
        return snapshot
    }
}
