/*
 * Stands in for the OS location permission prompt: the permission is held exactly while the
 * location stand-in has a point to report, and there is no prompt or settings page to show.
 */
package com.talsatix.stubs.location

import com.talsatix.app.home.SystemLocationPermission

/** The permission of [source]: granted while it has a fix; a request answers at once. */
class SettingLocationPermission(private val source: SettingLocationSource) : SystemLocationPermission {
    override fun granted(): Boolean = source.hasPermission()

    /** Nothing to ask: the answer is the current state, and a denial can't be asked again. */
    override fun request(done: (granted: Boolean, noMoreAsking: Boolean) -> Unit) {
        val held = granted()
        done(held, !held)
    }

    override var onChange: (() -> Unit)? = null

    override val openSettings: (() -> Unit)? = null
}
