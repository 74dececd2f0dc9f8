/*
 * The app-web session: the request that mints a signed-in session cookie for the site pages the
 * app shows, and the reading of its answer.
 */
package com.talsatix.shared.web

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Requests and answers of the app-web session mint. */
object AppWebWire {
    /** A minted session: cookie [name] = [value], living [maxAgeSeconds] until [expiresAtMs]. */
    data class Session(val name: String, val value: String, val maxAgeSeconds: Long, val expiresAtMs: Long)

    /** The outcome of a mint. */
    sealed interface Mint {
        data class Ok(val session: Session) : Mint

        /** App-web sessions are switched off on the server (404/410). */
        data object Disabled : Mint

        /** The account's token is no longer valid (401). */
        data object Revoked : Mint

        /** Too many mints (429); wait [retryAfterSeconds] when the server said. */
        data class RateLimited(val retryAfterSeconds: Long?) : Mint

        /** Anything else: no answer, another status, or a body that does not read. */
        data object Failed : Mint
    }

    /** POST /api/v2/app-web/session, with [who]'s token; no parameters, no body. */
    fun mintRequest(who: AccountId): SyncRequest =
        SyncRequest(who, "POST", "/api/v2/app-web/session", null, null, true)

    /**
     * Reads the mint answer. 200 carries `{"cookie": "<name>", "value": "<value>",
     * "max_age": <seconds>}`; 429 may carry `{"retry_after": <seconds>}`. The expiry is
     * [nowMs] plus the max age.
     */
    fun readMint(answer: SyncAnswer, nowMs: Long): Mint {
        val http = answer as? SyncAnswer.Http ?: return Mint.Failed
        val body = runCatching { Json.parseToJsonElement(http.body).jsonObject }.getOrNull()
        return when (http.status) {
            200 -> {
                val name = body.text("cookie")
                val value = body.text("value")
                val maxAge = body?.get("max_age")?.jsonPrimitive?.longOrNull
                if (name.isNullOrBlank() || value.isNullOrBlank() || maxAge == null || maxAge <= 0) Mint.Failed
                else Mint.Ok(Session(name, value, maxAge, nowMs + maxAge * 1000))
            }
            401 -> Mint.Revoked
            404, 410 -> Mint.Disabled
            429 -> Mint.RateLimited(body?.get("retry_after")?.jsonPrimitive?.longOrNull)
            else -> Mint.Failed
        }
    }

    /** The cookie as a Set-Cookie line for the page view's cookie jar. */
    fun cookieText(session: Session): String =
        "${session.name}=${session.value}; Max-Age=${session.maxAgeSeconds}; Path=/; Secure; HttpOnly; SameSite=Lax"

    private fun JsonObject?.text(name: String): String? =
        runCatching { this?.get(name)?.jsonPrimitive?.contentOrNull }.getOrNull()
}
