package com.talsatix.app.playback

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere

/**
 * The queue-service boundary: queue offers, library-tail hints, and the notice that the shared
 * store was written.
 */
interface QueuePort {
    /**
     * Offer already-resolved playables to the queue without starting playback, placed by
     * [where]. [done] receives the confirmed [QueueOffer].
     */
    fun offer(items: List<PlayableItem>, where: QueueWhere, done: (QueueOffer) -> Unit)

    /** Hint of the current library-tail items; a no-op by default. */
    fun setLibraryTail(items: List<PlayableItem>) {}

    /** The tail ids this device last wrote; empty by default. */
    fun tailIds(): Set<String> = emptySet()

    /** The shared store was just written. */
    fun storedWritten()

    /** Adopt a remote or unknown store write; defaults to [storedWritten]. */
    fun adoptRemote(items: List<PlayableItem>) {
        // By default the items are ignored and a remote write is handled the same as a local one;
        // implementations that need the items must override this.
        storedWritten()
    }
}
