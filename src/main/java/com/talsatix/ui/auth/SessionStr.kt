package com.talsatix.ui.auth

import com.talsatix.ui.strings.OcStr

/**
 * Maps a stable note key to its string, with desktop variants for some keys;
 * null for an unknown key.
 */
fun sessionStr(key: String, desktop: Boolean = false): OcStr? = when (key) {
    "mobile:account.inactive" -> OcStr.account_inactive
    "mobile:account.suspended" -> OcStr.account_suspended
    "mobile:signIn.otherAccount" -> if (desktop) OcStr.desktop_sign_in_other_account else OcStr.sign_in_other_account
    "mobile:signOut.unsentTitle" -> OcStr.sign_out_unsent_title
    "mobile:signOut.unsentMessage" -> if (desktop) OcStr.desktop_sign_in_unsent_message else OcStr.sign_out_unsent_message
    "mobile:signOut.revokePending" -> if (desktop) OcStr.desktop_sign_in_revoke_pending else OcStr.sign_out_revoke_pending
    "mobile:app.updateNeeded" -> OcStr.app_update_needed
    "auth:appConnect.signInAgain" -> OcStr.sign_in_again
    "auth:appConnect.tryAgain" -> OcStr.sign_in_try_again
    "auth:signIn.unavailable" -> OcStr.sign_in_unavailable
    "auth:appConnect.limitTitle" -> OcStr.device_limit_title
    "auth:appConnect.limitMessage" -> OcStr.device_limit_message
    "auth:signIn.rateLimited" -> OcStr.sign_in_rate_limited
    else -> null
}
