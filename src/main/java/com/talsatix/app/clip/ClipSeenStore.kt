package com.talsatix.app.clip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsatix.shared.clip.decodeSeen
import com.talsatix.shared.clip.encodeSeen
import com.talsatix.shared.clip.markSeen
import com.talsatix.ui.platform.DeviceSettings

import java.util.concurrent.Executor

/**
 * Clips this device has already listened to, most recent first. Local-only, best-effort:
 * a list of codes kept under one DeviceSettings key.
 */
class ClipSeenStore(
    private val settings: DeviceSettings,
    private val io: Executor,
    private val main: Executor,
    private val log: (String) -> Unit,
) {

    /** Reactive: newest-first set of seen clip codes, this device only. */
    var seen by mutableStateOf<Set<String>>(emptySet())
        /**
         * Only this class writes it, and always together with list so the two agree.
         */
        private set

    /**
     * Ordered backing for seen; the front entry is the latest mark.
     */
    private var list: List<String> = emptyList()

    private var loaded = false

    /** Reads the stored codes once; later calls do nothing. */
    fun load() {
        if (loaded) return
        // Set before the async read, so a second call never starts another read, even if this one
        // fails.
        loaded = true
        io.execute {
            val stored = decodeSeen(settings.get("clips.seen.v1"))
            // Applied on main, the same side where mark changes list, so the merge sees any marks
            // made meanwhile.
            main.execute {
                val local = list
                // Marks made before the read finished stay in front, and stored codes follow
                // without duplicates: local [b], stored [a, b] gives [b, a], capped at 300.
                val merged = (local + stored.filter { it !in local }).take(300)
                list = merged
                seen = merged.toSet()
            }
        }
    }

    /** No-op when [code] is already the most recent mark. */
    fun mark(code: String) {
        if (list.firstOrNull() == code) return
        val next = markSeen(list, code)
        // When markSeen leaves the list unchanged, no state update or storage write happens.
        if (next == list) return
        list = next
        seen = next.toSet()
        log("seen code=$code total=${next.size}")
        // Merge under a fresh read so codes already stored are kept.
        io.execute {
            val stored = decodeSeen(settings.get("clips.seen.v1"))
            settings.put("clips.seen.v1", encodeSeen(next + stored.filter { it !in next }))
        }
    }

    /** Forgets every seen code, in memory and in storage. */
    fun clear() {
        list = emptyList()
        seen = emptySet()
        io.execute { settings.put("clips.seen.v1", "") }
    }
}
