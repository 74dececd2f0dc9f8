/*
 * The account's taste signals: like/not-for-me beats and the tuned wave sent to the server, what an
 * answer means, and the gate that holds signals back while they can't or shouldn't be sent.
 */
package com.talsatix.shared.taste

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import kotlin.random.Random
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What one signal exchange came to. */
enum class SignalOutcome { SENT, REFUSED, LIMITED, FAILED, DOWN }

/** Why a signal was not sent. */
enum class SkipReason { BAD_ID, SIGNED_OUT, OFFLINE, REFUSED, BACKOFF }

/** 2xx is SENT, 401/403 REFUSED, 429 LIMITED, no answer DOWN, anything else FAILED. */
fun classifySignal(answer: SyncAnswer): SignalOutcome {
    val http = answer as? SyncAnswer.Http ?: return SignalOutcome.DOWN
    return when (http.status) {
        in 200..299 -> SignalOutcome.SENT
        401, 403 -> SignalOutcome.REFUSED
        429 -> SignalOutcome.LIMITED
        else -> SignalOutcome.FAILED
    }
}

/**
 * Holds signals back: none for a signed-out device or while offline; for ten minutes after a
 * refusal; and after a failed, limited or unanswered send for 30 s, doubling with each failure in a
 * row up to ten minutes. A sent signal clears the back-off. Not thread-safe: one thread uses it.
 */
class SignalGate(private val nowMs: () -> Long) {
    private var refusedUntil = 0L
    private var backoffUntil = 0L
    private var failures = 0

    /** Why a signal can't go now, or null when it can. */
    fun check(signedIn: Boolean, reachability: Reachability): SkipReason? {
        val now = nowMs()
        return when {
            !signedIn -> SkipReason.SIGNED_OUT
            reachability == Reachability.DOWN -> SkipReason.OFFLINE
            now < refusedUntil -> SkipReason.REFUSED
            now < backoffUntil -> SkipReason.BACKOFF
            else -> null
        }
    }

    /** Records how a sent signal came out. */
    fun record(outcome: SignalOutcome) {
        val now = nowMs()
        when (outcome) {
            SignalOutcome.SENT -> { failures = 0; backoffUntil = 0L }
            SignalOutcome.REFUSED -> refusedUntil = now + MAX_WAIT_MS
            SignalOutcome.LIMITED, SignalOutcome.FAILED, SignalOutcome.DOWN -> {
                failures++
                backoffUntil = now + minOf(FIRST_WAIT_MS shl minOf(failures - 1, 10), MAX_WAIT_MS)
            }
        }
    }

    private companion object {
        const val FIRST_WAIT_MS = 30_000L
        const val MAX_WAIT_MS = 600_000L
    }
}

/** A session id for beats: 16 hex digits. */
fun newSid(random: Random): String = (1..16).joinToString("") { "0123456789abcdef"[random.nextInt(16)].toString() }

private val STATION_ID = Regex("[A-Za-z0-9:_.-]{1,128}")

/**
 * A beat's JSON: `{"sid", "kind": "like"|"nope", "stationId", "imp", "atMs", "dwellS"}` (`imp` only
 * when known); null when [stationId] is not a plain id (1-128 letters, digits, `:_.-`).
 */
fun beatBody(sid: String, kind: PickKind, stationId: String, imp: String?, atMs: Long, dwellS: Int): String? {
    if (!STATION_ID.matches(stationId)) return null
    return buildJsonObject {
        put("sid", sid)
        put("kind", kind.name.lowercase())
        put("stationId", stationId)
        if (imp != null) put("imp", imp)
        put("atMs", atMs)
        put("dwellS", dwellS.coerceAtLeast(0))
    }.toString()
}

/** `POST /api/v2/taste/beats` for [who] with a [beatBody] JSON body. */
fun beatRequest(who: AccountId, body: String): SyncRequest =
    SyncRequest(who, "POST", "/api/v2/taste/beats", null, null, true, body = body, contentType = "application/json")

/** `PUT /api/v2/taste/wave` for [who] with the wave JSON `{"id", "media", "artists", "genres", "country", "atMs"}`. */
fun waveRequest(who: AccountId, seed: DeviceWave): SyncRequest =
    SyncRequest(who, "PUT", "/api/v2/taste/wave", null, null, true,
        body = waveJson(seed).toString(), contentType = "application/json")
