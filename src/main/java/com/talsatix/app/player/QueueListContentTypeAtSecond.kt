/*
 * Maps a list index to a content type by applying contentType to the entry at that index.
 */
package com.talsatix.app.player

class QueueListContentTypeAtSecond(
    private val contentType: (QueueEntry) -> Any?,
    private val items: List<QueueEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
