package com.talsatix.ui.auth

import com.talsatix.shared.auth.SessionState

/**
 * UI state for feature:auth: the current [session] plus stable [Note] keys the screen
 * resolves to text.
 *
 * @property flowPending true while a sign-in flow is pending.
 * @property busy true while an operation is in flight.
 * @property message the main message note, or null.
 * @property secondary a secondary message note, or null.
 * @property notice an informational note, or null.
 * @property revokePending true while a revocation is pending.
 * @property confirm the active confirmation, or null.
 */
data class AuthUi(
    val session: SessionState? = null,
    val flowPending: Boolean = false,
    val busy: Boolean = false,
    val message: Note? = null,
    val secondary: Note? = null,
    val notice: Note? = null,
    val revokePending: Boolean = false,
    val confirm: Confirm? = null,
)
