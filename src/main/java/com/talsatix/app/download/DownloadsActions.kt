/*
 * Row intents: remove several downloads at once, or retry one.
 */
package com.talsatix.app.download

/** Remove/retry row intents. */
interface DownloadsActions {
    fun remove(itemIds: List<String>)

    fun retry(itemId: String)
}
