package com.talsatix.app.clip

import com.talsatix.shared.clip.ReferenceEnvelope
import com.talsatix.shared.clip.parseOutline
import java.util.LinkedHashMap
import java.util.concurrent.Executor

/**
 * The real fetch behind [OutlineFetch]: the bytes are read and decoded on the net
 * executor, the cache update and the callback run on the main executor, with a
 * bounded cache of parsed envelopes.
 */
class MediaOutlineFetch(
    private val net: Executor,
    private val main: Executor,
    private val reader: (url: String) -> ByteArray?,
) : OutlineFetch {

    /** When set and it returns bytes, these are used in place of [reader]. */
    @Volatile
    var fixture: ((url: String) -> ByteArray?)? = null

    /** Insertion-ordered, so the oldest goes first. */
    private val cache = LinkedHashMap<String, ReferenceEnvelope>()

    override fun fetch(url: String, done: (ReferenceEnvelope?) -> Unit) {
        // A hit moves to the newest position.
        cache.remove(url)?.let {
            cache[url] = it
            // A hit calls done synchronously, before fetch returns; a miss calls it later on main.
            done(it)
            return
        }
        net.execute {
            val bytes = try {
                fixture?.invoke(url) ?: reader(url)
            } catch (e: Exception) {
                null
            }
            // Null bytes or a failed parse are never cached, so the next fetch retries.
            val envelope = bytes?.let(::parseOutline)?.envelope
            main.execute {
                if (envelope != null) {
                    cache.remove(url) // refresh position; harmless when absent
                    cache[url] = envelope
                    // Oldest first: with CAPACITY 8, storing a ninth url drops the least recently
                    // used.
                    while (cache.size > CAPACITY) cache.remove(cache.keys.first())
                }
                done(envelope)
            }
        }
    }

    companion object {
        const val CAPACITY: Int = 8
    }
}
