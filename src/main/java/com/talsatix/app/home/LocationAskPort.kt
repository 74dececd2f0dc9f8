package com.talsatix.app.home

/** The onboarding permission step's location ask. */
interface LocationAskPort {
    /** Whether the location permission is blocked. */
    val blocked: Boolean

    /**
     * Called when the user taps the location ask.
     */
    fun tap()
}
