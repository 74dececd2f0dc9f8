package com.talsatix.ui.log

/**
 * Receptor inyectable del registro de la app.
 */
fun interface UiLogSink {
    /**
     * Runs synchronously on the caller's thread, with no locking, so calls may overlap.
     */
    fun line(tag: String, message: String)
}
