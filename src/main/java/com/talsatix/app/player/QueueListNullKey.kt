/*
 * Ignores its argument and always returns null, so every item gets a null key.
 */
package com.talsatix.app.player

object QueueListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
