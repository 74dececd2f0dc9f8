package com.talsatix.ui.platform

/**
 * Tiny key→string device settings store.
 */
interface DeviceSettings {
    /**
     * A null result means the caller must handle a missing value.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
}
