/*
 * Maps an index to a key by applying key to the item at that index.
 */
package com.talsatix.app.player

class QueueListKeyAtSecond(
    private val key: (QueueEntry) -> Any?,
    private val items: List<QueueEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
