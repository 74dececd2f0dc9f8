package com.talsatix.app.home

/** The host side of the location-permission seam. */
interface SystemLocationPermission {
    /** Whether the OS currently holds location permission. */
    fun granted(): Boolean
    /** Show the OS prompt; [done] receives `(granted, noMoreAsking)` — a denial with no prompt left is the hard "Don't allow". */
    fun request(done: (granted: Boolean, noMoreAsking: Boolean) -> Unit)
    /** Called by the host when the permission may have changed; null clears it. */
    var onChange: (() -> Unit)?
    /** Handoff into this app's Settings page, or null when unreachable. */
    val openSettings: (() -> Unit)?
}
