/*
 * What an account write or read came to: the profile on success, or the reason it was refused, as
 * the account screens word it.
 */
package com.talsatix.shared.account

import com.talsatix.shared.sync.SyncAnswer

/** The outcome of one profile read, profile save, or photo upload or removal. */
sealed interface AccountOutcome {
    /** Accepted; [profile] is the fresh profile when the answer carried one. */
    data class Done(val profile: Profile?) : AccountOutcome
    data object Failed : AccountOutcome
    /** The server refused a value as invalid. */
    data object Invalid : AccountOutcome
    /** The username is reserved. */
    data object Unavailable : AccountOutcome
    /** The username was changed lately; the next change is allowed at [nextChangeAt] (ISO-8601). */
    data class Cooldown(val nextChangeAt: String) : AccountOutcome
    /** The username belongs to someone else. */
    data object Taken : AccountOutcome
    /** The profile changed elsewhere since it was read. */
    data object Conflict : AccountOutcome
    data object TooLarge : AccountOutcome
    data object Unsupported : AccountOutcome
    /** Too many changes; [seconds] until the next try, when known. */
    data class Limited(val seconds: Int?) : AccountOutcome
    /** This sign-in can't change the account here (use the website). */
    data object NotAvailable : AccountOutcome
    /** Account changes are paused on the server. */
    data object Paused : AccountOutcome
    data object Offline : AccountOutcome
}

/**
 * Classifies an account answer: 2xx is [AccountOutcome.Done] with the profile of the body
 * (`{"profile": {...}}`) when there is one; a refusal is read from its status and its error code
 * (`{"error": "USERNAME_TAKEN"}`, with `nextChangeAt` or `retryAfter` beside the code);
 * no answer is [AccountOutcome.Offline].
 */
fun accountOutcome(answer: SyncAnswer): AccountOutcome {
    val http = answer as? SyncAnswer.Http ?: return AccountOutcome.Offline
    val code = wireErrorCode(http.body)
    return when (http.status) {
        in 200..299 -> AccountOutcome.Done(ProfileWire.parse(http.body))
        400, 422 -> if (code == "USERNAME_UNAVAILABLE") AccountOutcome.Unavailable else AccountOutcome.Invalid
        409 -> if (code == "USERNAME_TAKEN") AccountOutcome.Taken else AccountOutcome.Conflict
        413 -> AccountOutcome.TooLarge
        415 -> AccountOutcome.Unsupported
        405 -> AccountOutcome.NotAvailable
        403 -> if (code == "DEVICE_TOKEN_SCOPE") AccountOutcome.NotAvailable else AccountOutcome.Failed
        429 -> {
            val next = if (code == "USERNAME_COOLDOWN") errorField(http.body, "nextChangeAt") else null
            if (next != null) AccountOutcome.Cooldown(next)
            else AccountOutcome.Limited(errorField(http.body, "retryAfter")?.toIntOrNull())
        }
        503 -> if (code == "PAUSED") AccountOutcome.Paused else AccountOutcome.Failed
        else -> AccountOutcome.Failed
    }
}

/** A field beside the error code. */
private fun errorField(body: String, key: String): String? = jsonObjectOf(body)?.text(key)
