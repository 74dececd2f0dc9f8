/*
 * The device sign-in's requests and the reading of their answers: starting a browser sign-in,
 * exchanging the returned code for the device token, the silent session check and the revoke.
 */
package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Request builders and parsers of the device sign-in. */
object DeviceWire {
    /** A started sign-in: the page to open and how long the flow lives. */
    data class Started(val authorizeUrl: String, val expiresInSeconds: Long)

    /** A granted device token and the account it signs in. */
    data class Granted(val token: String, val account: SignedInAccount)

    /** The session as the server sees it: the account and a notice key, if any. */
    data class SessionInfo(val account: SignedInAccount, val notice: String?)

    /**
     * POST /api/v2/auth/device/start, JSON body `{device_name, locale, redirect_uri, state,
     * code_challenge, code_challenge_method: "S256"}`; no token.
     */
    fun startRequest(deviceName: String, locale: String?, redirectUri: String, state: String, challenge: String): SyncRequest =
        post("/api/v2/auth/device/start", null, buildJsonObject {
            put("device_name", deviceName)
            put("locale", locale)
            put("redirect_uri", redirectUri)
            put("state", state)
            put("code_challenge", challenge)
            put("code_challenge_method", "S256")
        })

    /**
     * Reads `{"authorize_url": "/auth/device/authorize?flow=…", "expires_in": 600}`; a relative
     * URL is made absolute against [origin].
     */
    fun readStart(body: String, origin: String): Started? {
        val o = objectOf(body) ?: return null
        val url = o.text("authorize_url") ?: return null
        val expires = o["expires_in"]?.let { runCatching { it.jsonPrimitive.longOrNull }.getOrNull() } ?: return null
        val absolute = if (url.startsWith("/")) origin.trimEnd('/') + url else url
        return if (absolute.startsWith("https://") || absolute.startsWith("http://")) Started(absolute, expires) else null
    }

    /** POST /api/v2/auth/device/token, JSON body `{code, code_verifier, redirect_uri}`; no token. */
    fun tokenRequest(code: String, verifier: String, redirectUri: String): SyncRequest =
        post("/api/v2/auth/device/token", null, buildJsonObject {
            put("code", code)
            put("code_verifier", verifier)
            put("redirect_uri", redirectUri)
        })

    /**
     * Reads `{"access_token": "…", "device_name": "…", "account": {"id", "display_name",
     * "username", "image"}}`.
     */
    fun readToken(body: String): Granted? {
        val o = objectOf(body) ?: return null
        val token = o.text("access_token") ?: return null
        val account = accountOf(o["account"] as? JsonObject, o.text("device_name") ?: return null) ?: return null
        return Granted(token, account)
    }

    /** GET /api/v2/auth/device/session with [who]'s token; no parameters. */
    fun sessionRequest(who: AccountId): SyncRequest =
        SyncRequest(who, "GET", "/api/v2/auth/device/session", null, null, true)

    /**
     * Reads `{"device_name": "…", "account": {"id", "display_name", "username", "image"},
     * "notice": "mobile:account.inactive" | null}`.
     */
    fun readSession(body: String): SessionInfo? {
        val o = objectOf(body) ?: return null
        val account = accountOf(o["account"] as? JsonObject, o.text("device_name") ?: return null) ?: return null
        return SessionInfo(account, o.text("notice"))
    }

    /** POST /api/v2/auth/device/revoke, JSON body `{token}`: the token itself is the proof. */
    fun revokeRequest(token: String): SyncRequest =
        post("/api/v2/auth/device/revoke", null, buildJsonObject { put("token", token) })

    /** The error code of an error answer: its body's `{"error": "<CODE>"}`, or null. */
    fun errorCode(http: SyncAnswer.Http): String? = objectOf(http.body)?.text("error")

    private fun post(path: String, who: AccountId?, body: JsonObject) =
        SyncRequest(who, "POST", path, null, null, false, body = body.toString(), contentType = "application/json")

    private fun accountOf(a: JsonObject?, deviceName: String): SignedInAccount? {
        val id = a?.text("id")?.takeIf { it.isNotBlank() } ?: return null
        return SignedInAccount(AccountId(id), a.text("display_name"), a.text("username"), a.text("image"), deviceName)
    }

    private fun objectOf(body: String): JsonObject? =
        runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()

    private fun JsonObject.text(name: String): String? =
        runCatching { this[name]?.jsonPrimitive?.contentOrNull }.getOrNull()
}
