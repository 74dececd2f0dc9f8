/*
 * Stands in for the device's location fix (the OS location service and its permission): the
 * point comes from a setting, `TALSATIX_LOCATION` as "lat,lng"; with no usable setting the
 * permission counts as denied and every fix comes back empty.
 */
package com.talsatix.stubs.location

import com.talsatix.app.nearby.FixSource
import com.talsatix.app.nearby.LocationSource
import com.talsatix.shared.nearby.GeoPoint

/** A [LocationSource] whose fix is the point [setting] gives ("lat,lng"), or denied when unset. */
class SettingLocationSource(
    private val setting: () -> String? = { System.getenv("TALSATIX_LOCATION") },
) : LocationSource {
    override fun hasPermission(): Boolean = point() != null

    /** Answers at once: the set point as a current fix, or null from no source when denied. */
    override fun fix(timeoutMs: Long, done: (GeoPoint?, FixSource) -> Unit) {
        val p = point()
        done(p, if (p != null) FixSource.CURRENT else FixSource.NONE)
    }

    private fun point(): GeoPoint? {
        val parts = setting()?.split(',')?.map { it.trim().toDoubleOrNull() } ?: return null
        val lat = parts.getOrNull(0) ?: return null
        val lng = parts.getOrNull(1) ?: return null
        if (parts.size != 2 || lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return GeoPoint(lat, lng)
    }
}
