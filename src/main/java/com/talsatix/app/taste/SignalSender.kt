/*
 * Turns like and nope picks into gated, timed signal exchanges. Each pick builds a body on io and
 * asks SignalGate whether to send, given sign-in and reachability. It then either logs a skip or
 * hands the request to net. exchangeSignal times one transport call and classifies the answer. The
 * outcome is logged, then fed back to the gate on io.
 */
package com.talsatix.app.taste

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import com.talsatix.shared.taste.PickKind
import com.talsatix.shared.taste.SignalGate
import com.talsatix.shared.taste.SignalOutcome
import com.talsatix.shared.taste.SkipReason
import com.talsatix.shared.taste.beatBody
import com.talsatix.shared.taste.beatRequest
import com.talsatix.shared.taste.classifySignal
import com.talsatix.shared.taste.newSid
import com.talsatix.ui.log.UiLog
import java.util.concurrent.Executor
import kotlin.random.Random

private const val TAG = "OcSignal"

/**
 * Gates, then sends like/nope signals. A signal that [SignalGate] or a
 * bad body stops is only logged. The answer is logged via [log], or via
 * [warn] when it was refused.
 */
class SignalSender(
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val account: () -> AccountId,
    private val reachability: () -> Reachability,
    private val nowMs: () -> Long,
    random: Random,
    private val log: (String, String) -> Unit,
    private val warn: (String, String) -> Unit = { tag, line -> UiLog.i(tag, line) },
) {
    private val gate = SignalGate(nowMs)
    // One session id is drawn from random at construction and shared by every signal this sender
    // sends.
    private val sid = newSid(random)

    fun like(stationId: String, imp: String?, dwellS: Int) = send(PickKind.LIKE, stationId, imp, dwellS)
    fun nope(stationId: String, imp: String?, dwellS: Int) = send(PickKind.NOPE, stationId, imp, dwellS)

    // Gate state is only touched on [io]; the exchange runs on [net] and
    // its outcome is recorded back on [io].
    private fun send(kind: PickKind, stationId: String, imp: String?, dwellS: Int) = io.execute {
        val who = account()
        val body = beatBody(sid, kind, stationId, imp, nowMs(), dwellS)
        val skip = when {
            body == null -> SkipReason.BAD_ID
            else -> gate.check(who != AccountId.DEVICE, reachability())
        }
        // A null body already maps to BAD_ID above; testing it again lets the compiler treat body
        // as non-null after this point.
        if (skip != null || body == null) {
            log(TAG, "skip kind=${kind.name} reason=${(skip ?: SkipReason.BAD_ID).name}")
            return@execute
        }
        log(TAG, "send kind=${kind.name} imp=${imp != null} dwellS=$dwellS")
        val request = beatRequest(who, body)
        net.execute {
            val result = exchangeSignal(transport, request, nowMs)
            val line = "answer outcome=${result.outcome.name} status=${result.status} ms=${result.ms}"
            if (result.outcome == SignalOutcome.REFUSED) warn(TAG, line) else log(TAG, line)
            // Recording hops back to io, so the gate's check and record stay on one executor,
            // ordered with later sends.
            io.execute { gate.record(result.outcome) }
        }
    }
}

/** One signal exchange, timed: [request] up, [classifySignal] down. */
fun exchangeSignal(
    transport: SyncTransport,
    request: SyncRequest,
    nowMs: () -> Long,
): SignalResult {
    val begun = nowMs()
    val answer = try {
        transport.exchange(request)
    } catch (e: Exception) {
        // Any transport exception becomes an unreachable-connection answer, so classifySignal
        // always gets an answer and the caller always gets a result.
        SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
    }
    val outcome = classifySignal(answer)
    // Only an HTTP answer carries a status; every other answer reports 0.
    val status = (answer as? SyncAnswer.Http)?.status ?: 0
    // Elapsed time is clamped at zero, so a clock that steps back (start 1000, end 990) gives 0,
    // not -10.
    return SignalResult(outcome, status, (nowMs() - begun).coerceAtLeast(0))
}
