package com.talsatix.app.rating

import com.talsatix.shared.rating.ThumbState

/**
 * The song-row thumb affordance. `visible` says whether the row shows it,
 * `state` is what it shows, `inert` says why it is disabled (if it is), and
 * `signedOut` marks a user without an account.
 */
data class ThumbUi(
    val visible: Boolean,
    val state: ThumbState = ThumbState.NONE,
    val inert: InertReason? = null,
    val signedOut: Boolean = false,
) {
    companion object {
        /**
         * HIDDEN leaves every other field at its default: NONE state, not inert, signed in.
         */
        val HIDDEN = ThumbUi(visible = false)
    }
}
