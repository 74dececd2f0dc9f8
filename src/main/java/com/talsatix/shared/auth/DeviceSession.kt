/*
 * The device's sign-in session: the browser sign-in round trip (begin, the returned code and
 * state, complete), the switch to another account, the silent check, and sign-out with a revoke
 * that waits for the next chance when the server can't be reached. Tokens live in LocalStore.
 */
package com.talsatix.shared.auth

import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * One device's session. Every call blocks on the network, so callers run it off the main
 * thread; calls are serialised. The sign-in page sends code and state to [returnUrl] (null: no
 * receiver, so a signed-out device is [SessionState.Unavailable]); [origin] makes the page's
 * address absolute; [unsent] counts an account's local changes not yet sent.
 */
class DeviceSession(
    private val store: LocalStore,
    private val transport: SyncTransport,
    private val origin: String,
    private val returnUrl: String?,
    private val unsent: (AccountId) -> Long = { 0L },
    private val nowMs: () -> Long = ::ocNowMs,
    private val random: SecureRandom = SecureRandom(),
) {
    private val lock = Any()

    // A granted sign-in of another account than the last one, waiting for confirmOtherAccount.
    private var awaiting: DeviceWire.Granted? = null

    /** The session now. */
    fun state(): SessionState = synchronized(lock) {
        val account = signedIn()
        if (account != null) return SessionState.SignedIn(account, read(HEALTH))
        if (returnUrl == null) return SessionState.Unavailable
        val reason = read(SIGNED_OUT)?.let { r -> SignedOutReason.entries.firstOrNull { it.name == r } }
        SessionState.SignedOut(reason ?: SignedOutReason.NEVER)
    }

    /** The token to send for [who]: the signed-in account's, else null. */
    fun token(who: AccountId): String? = synchronized(lock) {
        read(TOKEN)?.takeIf { signedIn()?.account == who }
    }

    /** True while a begun sign-in waits for its return and has not expired. */
    fun flowPending(): Boolean = synchronized(lock) { flow()?.let { it.expiresAtMs > nowMs() } == true }

    /** True while a sign-out's server revoke has not gone through yet. */
    fun hasPendingRevoke(): Boolean = synchronized(lock) { pendingRevokes().isNotEmpty() }

    /**
     * Starts a sign-in: asks the server for a sign-in page for this device and returns its
     * address to open in the browser, or null when sign-in can't start (no receiver, no answer).
     */
    fun begin(deviceName: String, locale: String?): String? = synchronized(lock) {
        val back = returnUrl ?: return null
        val state = randomText(16)
        val verifier = randomText(32)
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        val answer = exchange(DeviceWire.startRequest(deviceName, locale, back, state, challenge))
        val started = (answer as? SyncAnswer.Http)?.takeIf { it.status == 200 }
            ?.let { DeviceWire.readStart(it.body, origin) } ?: return null
        write(FLOW, buildJsonObject {
            put("state", state)
            put("verifier", verifier)
            put("expires_at", nowMs() + started.expiresInSeconds * 1000)
        }.toString())
        started.authorizeUrl
    }

    /** Forgets the begun sign-in; a return for it is then dropped. */
    fun cancel() {
        synchronized(lock) { write(FLOW, null) }
    }

    /**
     * Finishes the sign-in from the page's return. A return that matches no pending sign-in is
     * [SignInResult.Dropped]; no code means the user declined; an expired sign-in must start
     * again. A granted account other than the device's last one waits for [confirmOtherAccount].
     */
    fun complete(code: String?, state: String?): SignInResult = synchronized(lock) {
        val flow = flow() ?: return SignInResult.Dropped
        if (state == null || state != flow.state) return SignInResult.Dropped
        if (flow.expiresAtMs <= nowMs()) {
            write(FLOW, null)
            return SignInResult.Failed("auth:appConnect.signInAgain")
        }
        if (code == null) {
            write(FLOW, null)
            return SignInResult.Declined
        }
        val http = exchange(DeviceWire.tokenRequest(code, flow.verifier, returnUrl ?: ""))
            as? SyncAnswer.Http ?: return SignInResult.Busy
        if (http.status != 200) return refusal(http)
        val granted = DeviceWire.readToken(http.body) ?: return SignInResult.Busy
        write(FLOW, null)
        awaiting?.let { revoke(it.token) }
        awaiting = null
        val previous = read(PREVIOUS)?.let(::accountOf)
        if (previous != null && previous.account != granted.account.account) {
            awaiting = granted
            return SignInResult.NeedsConfirm("mobile:signIn.otherAccount", previous)
        }
        adopt(granted)
    }

    /** Answers the switch to another account: accept signs it in, decline revokes its token. */
    fun confirmOtherAccount(accept: Boolean): SignInResult = synchronized(lock) {
        val granted = awaiting ?: return SignInResult.Dropped
        awaiting = null
        if (accept) return adopt(granted)
        revoke(granted.token)
        SignInResult.Declined
    }

    /**
     * Silent check of a signed-in session: a revoked token signs the device out; a notice is
     * kept as the session's health; no answer changes nothing.
     */
    fun check(): CheckResult = synchronized(lock) {
        val account = signedIn() ?: return CheckResult.Silent
        val http = exchange(DeviceWire.sessionRequest(account.account)) as? SyncAnswer.Http
            ?: return CheckResult.Silent
        when (http.status) {
            200 -> {
                val info = DeviceWire.readSession(http.body) ?: return CheckResult.Silent
                if (info.account.account != account.account) return CheckResult.Silent
                write(ACCOUNT, textOf(info.account))
                write(HEALTH, info.notice)
                if (info.notice != null) CheckResult.Notice(info.notice) else CheckResult.Ok
            }
            401 -> {
                endSession(account, SignedOutReason.REVOKED)
                CheckResult.Revoked
            }
            426 -> CheckResult.Notice("mobile:app.updateNeeded")
            else -> CheckResult.Silent
        }
    }

    /**
     * Signs out: with unsent local changes it first asks ([SignOutResult.NeedsConfirm]) unless
     * [confirmedLoss]. The device is signed out at once; the token's revoke waits for
     * [flushPendingRevoke] when the server can't take it now.
     */
    fun signOut(confirmedLoss: Boolean): SignOutResult = synchronized(lock) {
        val account = signedIn() ?: return SignOutResult.Unavailable
        if (awaiting != null) return SignOutResult.Busy
        val count = unsent(account.account)
        if (count > 0 && !confirmedLoss) return SignOutResult.NeedsConfirm(count)
        read(TOKEN)?.let(::revoke)
        endSession(account, SignedOutReason.SIGNED_OUT)
        SignOutResult.Done
    }

    /** Sends the revokes still pending; those the server still can't take stay pending. */
    fun flushPendingRevoke() {
        synchronized(lock) {
            val pending = pendingRevokes()
            if (pending.isEmpty()) return
            writeRevokes(pending.filterNot(::revokeNow))
        }
    }

    private fun adopt(granted: DeviceWire.Granted): SignInResult {
        write(TOKEN, granted.token)
        write(ACCOUNT, textOf(granted.account))
        write(PREVIOUS, textOf(granted.account))
        write(HEALTH, null)
        write(SIGNED_OUT, null)
        return SignInResult.SignedIn(granted.account)
    }

    private fun endSession(account: SignedInAccount, reason: SignedOutReason) {
        write(TOKEN, null)
        write(ACCOUNT, null)
        write(HEALTH, null)
        write(PREVIOUS, textOf(account))
        write(SIGNED_OUT, reason.name)
    }

    // Revokes now, or queues the token when the server can't take it.
    private fun revoke(token: String) {
        if (!revokeNow(token)) writeRevokes(pendingRevokes() + token)
    }

    // True once the server has taken the revoke, or says the token is already gone.
    private fun revokeNow(token: String): Boolean {
        val http = exchange(DeviceWire.revokeRequest(token)) as? SyncAnswer.Http ?: return false
        return http.status in 200..299 || http.status == 401 || http.status == 404
    }

    private fun refusal(http: SyncAnswer.Http): SignInResult = when {
        http.status == 403 && DeviceWire.errorCode(http) == "DEVICE_LIMIT" ->
            SignInResult.Failed("auth:appConnect.limitTitle", "auth:appConnect.limitMessage")
        http.status == 400 -> {
            write(FLOW, null)
            SignInResult.Failed("auth:appConnect.signInAgain")
        }
        http.status == 426 -> SignInResult.Failed("mobile:app.updateNeeded")
        http.status == 429 -> SignInResult.Failed("auth:signIn.rateLimited")
        else -> SignInResult.Busy
    }

    private fun signedIn(): SignedInAccount? =
        if (read(TOKEN) == null) null else read(ACCOUNT)?.let(::accountOf)

    private fun exchange(request: SyncRequest): SyncAnswer? =
        try {
            transport.exchange(request)
        } catch (_: Exception) {
            null
        }

    private class Flow(val state: String, val verifier: String, val expiresAtMs: Long)

    private fun flow(): Flow? = read(FLOW)?.let { text ->
        runCatching {
            val o = Json.parseToJsonElement(text).jsonObject
            Flow(
                o["state"]!!.jsonPrimitive.content,
                o["verifier"]!!.jsonPrimitive.content,
                o["expires_at"]!!.jsonPrimitive.longOrNull!!,
            )
        }.getOrNull()
    }

    private fun pendingRevokes(): List<String> = read(REVOKES)?.let { text ->
        runCatching { Json.parseToJsonElement(text).jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull } }.getOrNull()
    }.orEmpty()

    private fun writeRevokes(tokens: List<String>) {
        write(REVOKES, if (tokens.isEmpty()) null else JsonArray(tokens.map { JsonPrimitive(it) }).toString())
    }

    // The session's keys are device-wide and never synced; an empty value means none.
    private fun read(key: String): String? = store.setting(AccountId.DEVICE, key)?.takeIf { it.isNotEmpty() }

    private fun write(key: String, value: String?) {
        store.putSetting(AccountId.DEVICE, key, value ?: "", synced = false)
    }

    private fun randomText(bytes: Int): String = b64(ByteArray(bytes).also(random::nextBytes))

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun textOf(a: SignedInAccount): String = buildJsonObject {
        put("id", a.account.value)
        put("display_name", a.displayName)
        put("username", a.username)
        put("image", a.image)
        put("device_name", a.deviceName)
    }.toString()

    private fun accountOf(text: String): SignedInAccount? = runCatching {
        val o: JsonObject = Json.parseToJsonElement(text).jsonObject
        fun f(n: String) = o[n]?.jsonPrimitive?.contentOrNull
        SignedInAccount(AccountId(f("id")!!), f("display_name"), f("username"), f("image"), f("device_name").orEmpty())
    }.getOrNull()

    private companion object {
        const val TOKEN = "auth.token"
        const val ACCOUNT = "auth.account"
        const val PREVIOUS = "auth.previous"
        const val HEALTH = "auth.health"
        const val SIGNED_OUT = "auth.signed_out"
        const val FLOW = "auth.flow"
        const val REVOKES = "auth.revokes"
    }
}
