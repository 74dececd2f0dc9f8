/*
 * The device session's states and the outcomes of its steps: sign-in, sign-out and the silent
 * check, as the auth controller reduces them.
 */
package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/** The account signed in on this device, as the server named it when the device was linked. */
data class SignedInAccount(
    val account: AccountId,
    val displayName: String?,
    val username: String?,
    val image: String?,
    val deviceName: String,
)

/** Why no account is signed in. */
enum class SignedOutReason {
    /** Nobody has signed in on this device. */
    NEVER,

    /** The user signed out. */
    SIGNED_OUT,

    /** The server no longer accepts the device's token (revoked elsewhere). */
    REVOKED,
}

/** The device's session. */
sealed interface SessionState {
    /** [health] is the notice key of the last check (e.g. "mobile:account.inactive"), null when fine. */
    data class SignedIn(val account: SignedInAccount, val health: String?) : SessionState
    data class SignedOut(val reason: SignedOutReason) : SessionState

    /** Sign-in cannot work on this device (nothing receives the return from the sign-in page). */
    data object Unavailable : SessionState
}

/** How completing (or confirming) a sign-in ended; messages are note keys. */
sealed interface SignInResult {
    data class SignedIn(val account: SignedInAccount) : SignInResult

    /** Refused: [message], with a [secondary] line when there is one. */
    data class Failed(val message: String, val secondary: String? = null) : SignInResult

    /** A return that belongs to no pending sign-in: dropped without a word. */
    data object Dropped : SignInResult

    /** Another account than the device's last one: ask before switching ([previous] is that one). */
    data class NeedsConfirm(val message: String, val previous: SignedInAccount) : SignInResult

    /** The server could not be reached or was busy: try again. */
    data object Busy : SignInResult

    /** The user declined on the sign-in page, or declined the switch. */
    data object Declined : SignInResult
}

/** How a sign-out ended. */
sealed interface SignOutResult {
    /** Signed out here (the server revoke may still be pending). */
    data object Done : SignOutResult

    /** [unsent] local changes would be lost: ask, then sign out with the loss confirmed. */
    data class NeedsConfirm(val unsent: Long) : SignOutResult

    /** A sign-in switch is waiting for its confirmation. */
    data object Busy : SignOutResult

    /** Nobody is signed in. */
    data object Unavailable : SignOutResult
}

/** How the silent check of a signed-in session ended. */
sealed interface CheckResult {
    data object Ok : CheckResult

    /** The server revoked the device: now signed out. */
    data object Revoked : CheckResult

    /** Still signed in, with a notice to show ([message] is its key). */
    data class Notice(val message: String) : CheckResult

    /** No answer: nothing changes. */
    data object Silent : CheckResult
}
