/*
 * The lock shared code guards its in-memory state with: reentrant, so a holder may take it again.
 */
package com.talsatix.shared.store

import java.util.concurrent.locks.ReentrantLock

/** A reentrant lock; [withLock] runs [block] holding it. */
interface StoreLock {
    fun <T> withLock(block: () -> T): T
}

/** A new reentrant [StoreLock]. */
fun newStoreLock(): StoreLock = object : StoreLock {
    private val lock = ReentrantLock()

    override fun <T> withLock(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }
}
