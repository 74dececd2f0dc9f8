/*
 * Maps a session state to fixed name codes and formats them, with the HTTP value and return route,
 * into one space-separated key=value line.
 */
package com.talsatix.ui.auth

import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignedOutReason

/**
 * The redacted auth lifecycle line. Names and codes only, with plaintext=false
 * stated explicitly.
 */
object AuthLine {
    /**
     * Any field left out prints as a dash, and the return route goes under the key return.
     */
    fun line(
        state: String,
        reason: String = "-",
        http: String = "-",
        error: String = "-",
        via: String = "-",
        plaintext: String = "false",
    ): String =
        "state=$state reason=$reason http=$http error=$error return=$via plaintext=$plaintext"

    fun stateName(state: SessionState?): String = when (state) {
        is SessionState.SignedIn -> "SIGNED_IN"
        is SessionState.SignedOut -> "SIGNED_OUT"
        SessionState.Unavailable -> "UNAVAILABLE"
        null -> "UNKNOWN"
    }

    /**
     * Only a revoked sign-out names a reason; every other state gives a dash.
     */
    fun reasonName(state: SessionState?): String =
        if (state is SessionState.SignedOut && state.reason == SignedOutReason.REVOKED)
            "REVOKED" else "-"
}
