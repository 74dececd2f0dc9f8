package com.talsatix.ui.auth

/**
 * A confirmation the screen shows while it is non-null. [OtherAccount] holds the full
 * [Note] so its text can be resolved again by the screen.
 */
sealed interface Confirm {
    /**
     * Value equality lets AuthUi copies holding the same confirmation compare equal.
     */
    data class SignOut(val unsent: Long) : Confirm
    data class OtherAccount(val note: Note) : Confirm
}
