/*
 * Immutable counts, byte total and ran flag, defaulting to zero and false.
 */
package com.talsatix.app.artwork

data class LogoPrefetchResult(
    val fetched: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val bytes: Long = 0,
    val ran: Boolean = false,
)
