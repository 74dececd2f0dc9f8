package com.talsatix.app.ui

/**
 * Everything the screen needs to drive a signed-in session, bundled so every
 * action is reachable in one place.
 */
class YouActions(
    val signIn: () -> Unit,
    val cancelSignIn: () -> Unit,
    val signOut: () -> Unit,
    val openSite: (String) -> Unit,
    val confirmSignOut: () -> Unit,
    val confirmOtherAccount: (Boolean) -> Unit,
    val dismissConfirm: () -> Unit,
    val resetTaste: () -> Unit,
    /** Optional account-creation action; null when not offered. */
    val createAccount: (() -> Unit)? = null,
)
