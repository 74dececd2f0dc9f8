package com.talsatix.app.taste

/**
 * The narrow key/value operation set the taste repository is written
 * against: one scalar read, one scalar write.
 */
interface TasteSettings {
    /**
     * A null return means nothing is stored under the key.
     */
    fun get(key: String): String?
    /** @return whether the write was accepted. */
    fun put(key: String, value: String): Boolean
}
