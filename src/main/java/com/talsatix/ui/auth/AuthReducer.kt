/*
 * Folds sign-in, sign-out and check results, with the session state read beside them, into a new
 * AuthUi copy, with no side effects. The controller applies these on its main executor. On the io
 * side it uses the accountChanged overloads to decide when to fire its account-changed callback.
 */
package com.talsatix.ui.auth

import com.talsatix.shared.auth.CheckResult
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignInResult
import com.talsatix.shared.auth.SignOutResult

/**
 * The pure auth presentation reduction: maps session results onto [AuthUi].
 */
object AuthReducer {
    /**
     * Messages, the confirm dialog and busy are cleared first. Each result then sets only
     * its own fields.
     */
    fun signIn(ui: AuthUi, result: SignInResult, state: SessionState, flowPending: Boolean): AuthUi =
        ui.copy(session = state, flowPending = flowPending, busy = false, message = null, secondary = null, confirm = null).let { s ->
            when (result) {
                is SignInResult.SignedIn -> // pending-revoke flag left as set
                    s.copy(notice = null)
                is SignInResult.Failed -> s.copy(
                    message = Note(result.message),
                    secondary = result.secondary?.let { Note(it) },
                )
                // Dropped returns the base copy, so messages and the confirm dialog stay cleared
                // and the notice is left as it was.
                SignInResult.Dropped -> s
                is SignInResult.NeedsConfirm -> s.copy(
                    confirm = Confirm.OtherAccount(
                        Note(result.message, result.previous.displayName ?: result.previous.username ?: "")
                    )
                )
                // The secondary line stays cleared by the base copy, so only the try-again message
                // shows.
                SignInResult.Busy -> s.copy(message = Note("auth:appConnect.tryAgain"))
                SignInResult.Declined -> s // consent declined: unchanged
            }
        }

    /**
     * Unlike signIn, messages are not cleared up front, so a NeedsConfirm result keeps any earlier
     * message beside the new dialog. The flowPending flag is never touched here.
     */
    fun signOut(ui: AuthUi, result: SignOutResult, state: SessionState, revokePending: Boolean): AuthUi =
        ui.copy(session = state, busy = false, revokePending = revokePending, confirm = null).let { s ->
            when (result) {
                is SignOutResult.Done -> s.copy(message = null, secondary = null, notice = null)
                is SignOutResult.NeedsConfirm -> s.copy(confirm = Confirm.SignOut(result.unsent))
                SignOutResult.Busy -> s.copy(message = Note("auth:appConnect.tryAgain"))
                // Busy and Unavailable overwrite the message but leave secondary as it was.
                SignOutResult.Unavailable -> s.copy(message = Note("auth:signIn.unavailable"))
            }
        }

    /** Did this sign-in outcome change the active local account? */
    fun accountChanged(result: SignInResult): Boolean = result is SignInResult.SignedIn

    /** Did this sign-out outcome clear the local account? */
    fun accountChanged(result: SignOutResult): Boolean = result is SignOutResult.Done

    fun check(ui: AuthUi, result: CheckResult, state: SessionState): AuthUi = when (result) {
        is CheckResult.Ok ->
            ui.copy(session = state, notice = null)
        CheckResult.Revoked ->
            ui.copy(session = state, notice = null)
        is CheckResult.Notice ->
            ui.copy(session = state, notice = Note(result.message))
        // Silent only refreshes the session, so a notice from an earlier check stays shown.
        CheckResult.Silent ->
            ui.copy(session = state)
    }
}
