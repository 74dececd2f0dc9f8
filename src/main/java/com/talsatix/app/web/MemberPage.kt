package com.talsatix.app.web

/**
 * The member page's load choreography: load as a member when a session is
 * ready in time, otherwise as a guest, and upgrade a guest load in place the
 * moment a fresh session arrives.
 */
class MemberPage(
    private val session: AppWebSession,
    private val timer: WebTimer,
    private val signedIn: () -> Boolean,
    private val guard: SignInGuard,
    private val actions: MemberPageActions,
    private val log: (String) -> Unit,
) {
    private var target = ""
    private var decided = false
    private var asGuest = false
    private var upgraded = false
    private var cancelWait: (() -> Unit)? = null
    /**
     * Hooked for the page's whole life; close() unhooks it.
     */
    private val unhook = session.onArrival { arrived() }

    /** Opens the member page at [url]. Signed-out members load as guests; a
     *  signed-in member loads as a member only if the session is ready within
     *  [WAIT_MS]. */
    fun open(url: String) {
        // Every open starts a fresh decision, and a previous wait timer is cancelled below.
        target = url
        decided = false
        asGuest = false
        upgraded = false
        cancelWait?.invoke()
        cancelWait = null
        if (!signedIn()) { decide(guest = true); return }
        // If the session neither arrives nor fails within the window, the
        // guest canvas is the fallback.
        cancelWait = timer.after(WAIT_MS) { decide(guest = true) }
        // ensure may answer synchronously with a live session; decide then cancels the wait timer
        // at once.
        session.ensure { outcome ->
            // Any outcome decides the load; only READY loads as a member.
            decide(guest = outcome != WebSessionOutcome.READY)
        }
    }

    private fun decide(guest: Boolean) {
        if (decided) return   // the wait-fallback and a settle can race; first wins
        decided = true
        cancelWait?.invoke()
        cancelWait = null
        asGuest = guest
        log("member load as=${if (guest) "GUEST" else "MEMBER"}")
        actions.load(target)
    }

    // Upgrades a guest load once, when a fresh session arrives.
    private fun arrived() {
        // Only a load already decided as guest is upgraded, and only once per open.
        if (!decided || !asGuest || upgraded) return
        upgraded = true
        asGuest = false
        log("member reload after=SESSION")
        // Reloads the current URL so in-page navigation survives; target is the fallback when
        // there is none.
        actions.load(actions.current() ?: target)
    }

    /**
     * Sign-in demand from the guest canvas:
     * │ not signed in → the sign-in flow
     * │ live session and the guard allows a reload → re-mint, then reload
     * │ otherwise → the "unavailable" sheet.
     */
    fun signInAsked() {
        if (!signedIn()) {
            log("signin mode=FLOW")
            actions.startSignIn()
            return
        }
        if (session.isLive() && guard.allowReload()) {
            log("signin mode=RELOAD")
            // Forces a fresh mint rather than reusing the live session before reloading.
            session.ensure(force = true) { outcome ->
                if (outcome == WebSessionOutcome.READY) actions.load(actions.current() ?: target)
                else sheet()
            }
            return
        }
        sheet()
    }

    private fun sheet() {
        log("signin mode=SHEET")
        actions.showUnavailableSheet()
    }

    fun openInBrowser() = actions.openInBrowser(actions.current() ?: target)

    fun close() {
        cancelWait?.invoke()
        cancelWait = null
        unhook()
    }

    companion object {
        /** How long [open] waits for a session before loading as a guest. */
        const val WAIT_MS = 1_500L
    }
}
