/*
 * Accepts any item and always returns null, so no item gets a content type.
 */
package com.talsatix.app.player

object QueueListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
