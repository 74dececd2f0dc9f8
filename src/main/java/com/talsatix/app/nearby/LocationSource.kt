package com.talsatix.app.nearby

import com.talsatix.shared.nearby.GeoPoint

/**
 * Obtains a fix for nearby discovery under a deadline, reporting the point (or null) together
 * with where it came from.
 */
interface LocationSource {
    fun hasPermission(): Boolean
    /**
     * The result arrives through [done], not a return value, possibly later.
     */
    fun fix(timeoutMs: Long, done: (GeoPoint?, FixSource) -> Unit)
}
