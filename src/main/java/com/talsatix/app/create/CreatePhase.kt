package com.talsatix.app.create

/** Where a Create entry attempt stands. */
sealed interface CreatePhase {
    /** Editing — including while a refusal is shown, because the user may still change the field. */
    data object Editing : CreatePhase

    /**
     * While sending, edits, saves and further submits are ignored.
     */
    data object Sending : CreatePhase

    /** The server took it. */
    data class Sent(val name: String, val email: String) : CreatePhase
}
