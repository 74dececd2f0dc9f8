package com.talsatix.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.auth.CheckResult
import com.talsatix.shared.auth.DeviceSession
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignInResult
import com.talsatix.shared.auth.SignOutResult
import java.util.concurrent.Executor

/**
 * The Compose-side auth controller.
 *
 * It owns the observable [ui] slice and drives the device session one step at a
 * time: session calls run on [io] and their results are applied on [main].
 * Every applied outcome logs one redacted lifecycle line made of names and
 * codes only.
 */
class AuthController(
    private val session: DeviceSession,
    private val io: Executor,
    private val main: Executor,
    private val lastHttp: () -> String,
    private val log: (String) -> Unit,
    private val onAccountChanged: () -> Unit = {},
) {
    // Set only by this controller. The io blocks gather session results, and main builds the next
    // value from the current one and assigns it.
    var ui by mutableStateOf(AuthUi())
        private set

    private fun logState(state: SessionState?, via: String = "-") {
        log(AuthLine.line(AuthLine.stateName(state), AuthLine.reasonName(state), lastHttp(),
            via = via))
    }

    /**
     * Flushes any pending revoke first, then reads the session state and, only
     * when signed in, runs a silent check().
     */
    fun refresh() {
        // The revoke is flushed first so that the state and revokePending read next reflect it.
        io.execute {
            session.flushPendingRevoke()
            var state = session.state()
            val flowPending = session.flowPending()
            val revokePending = session.hasPendingRevoke()
            var result: CheckResult? = null
            // The silent check runs only when signed in, so signed-out and unavailable states skip
            // the network.
            if (state is SessionState.SignedIn) {
                result = session.check()
                // check() can change the session, so the state is read again before reducing.
                state = session.state()
                // This callback runs on io, before the new ui is applied on main.
                if (result == CheckResult.Revoked) onAccountChanged()
            }
            // Val snapshots, because the main lambda must not see later writes to the vars.
            val finalState = state
            val checked = result
            main.execute {
                val next = ui.copy(
                    session = finalState,
                    flowPending = flowPending,
                    revokePending = revokePending,
                )
                ui = if (checked != null) AuthReducer.check(next, checked, finalState) else next
                logState(finalState)
            }
        }
    }

    /** Opens the sign-in URL via [open] and marks the flow pending; otherwise cancels it. */
    fun beginSignIn(deviceName: String, locale: String?, open: (String) -> Boolean) {
        io.execute {
            val url = session.begin(deviceName, locale)
            main.execute {
                // A null URL or a false from open both mean the browser never showed the flow.
                if (url != null && open(url)) {
                    ui = ui.copy(flowPending = true, message = null, secondary = null, notice = null)
                } else {
                    // The cancel is queued back on io. The ui shows failure at once without
                    // waiting for it.
                    io.execute { session.cancel() } // don't strand the flow
                    ui = ui.copy(flowPending = false, message = Note("auth:signIn.unavailable"))
                }
            }
        }
    }

    /** Cancels the pending sign-in flow. */
    fun cancelSignIn() {
        io.execute {
            session.cancel()
            main.execute { ui = ui.copy(flowPending = false) }
        }
    }

    /** Completes the sign-in from an arriving return link, logged with its [ReturnLink.via]. */
    fun onLink(link: ReturnLink) {
        // busy stays true until finishSignIn's reducer clears it.
        main.execute { ui = ui.copy(busy = true) }
        io.execute { finishSignIn(session.complete(link.code, link.state), link.via) }
    }

    /**
     * Applies a sign-in result obtained elsewhere. The session is read on the io
     * thread; touching ui stays on main, like onLink.
     */
    fun applySignIn(result: SignInResult, via: String) {
        io.execute { finishSignIn(result, via) }
    }

    private fun finishSignIn(result: SignInResult, via: String) {
        // Read after the result, so the state is the one the completed step produced.
        val state = session.state()
        if (AuthReducer.accountChanged(result)) onAccountChanged()
        val flowPending = session.flowPending()
        main.execute {
            ui = AuthReducer.signIn(ui, result, state, flowPending)
            log(AuthLine.line(AuthLine.stateName(state), AuthLine.reasonName(state),
                lastHttp(), via = via))
        }
    }

    /** Answers the other-account confirmation dialog. */
    fun confirmOtherAccount(accept: Boolean) {
        io.execute {
            val result = session.confirmOtherAccount(accept)
            val state = session.state()
            if (AuthReducer.accountChanged(result)) onAccountChanged()
            val flowPending = session.flowPending()
            main.execute { ui = AuthReducer.signIn(ui, result, state, flowPending); logState(state) }
        }
    }

    /** Signs out; asks for confirmation when unsent data would be lost. */
    fun signOut(confirmedLoss: Boolean) {
        io.execute {
            val result = session.signOut(confirmedLoss)
            val state = session.state()
            if (AuthReducer.accountChanged(result)) onAccountChanged()
            val revokePending = session.hasPendingRevoke()
            main.execute { ui = AuthReducer.signOut(ui, result, state, revokePending); logState(state) }
        }
    }

    // Writes ui on the caller's thread, not via main.
    fun dismissConfirm() { ui = ui.copy(confirm = null) }

    fun dismissMessage() { ui = ui.copy(message = null, secondary = null) }
}
