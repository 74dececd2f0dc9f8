package com.talsatix.ui.auth

/**
 * The `code` and `state` returned to the app after sign-in, and [via] which surface
 * delivered them. [toString] leaves out `code` and `state`.
 */
class ReturnLink(val code: String?, val state: String?, val via: String) {
    /**
     * Printing or logging a ReturnLink then exposes only via, never the sign-in code or state.
     */
    override fun toString(): String = "ReturnLink(via=$via, redacted)"

    companion object {
        /** Delivered through a link. */
        const val VIA_LINK = "link"

        /** Delivered through intent extras. */
        const val VIA_EXTRAS = "extras"
    }
}
