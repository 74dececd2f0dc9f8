package com.talsatix.ui.platform

/**
 * Formats a byte count as display text.
 */
fun interface OcFileSize {
    /**
     * A single abstract method, so a lambda can implement this formatter.
     */
    fun format(bytes: Long): String
}
