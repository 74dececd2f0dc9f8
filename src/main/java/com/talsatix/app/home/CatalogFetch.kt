package com.talsatix.app.home

import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.classifyFetch
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason

/**
 * One leg of the Home fetch, timed and classified. A thrown exchange counts as
 * unreachable. No query or secret is logged.
 */
internal fun exchangeLeg(
    transport: SyncTransport, request: SyncRequest, leg: String,
    nowMs: () -> Long, log: (String) -> Unit,
): FetchResult {
    val begun = nowMs()
    val answer = try {
        transport.exchange(request)
    } catch (e: Exception) {
        // Any thrown exchange becomes a CONNECTION unreachable, so the leg is still classified and
        // logged.
        SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
    }
    val outcome: FetchOutcome = classifyFetch(answer)
    val http = answer as? SyncAnswer.Http
    // Clamped so a clock stepping backwards logs 0, not a negative duration.
    val ms = (nowMs() - begun).coerceAtLeast(0)
    // Non-HTTP answers log status 0 and bytes 0.
    log("fetch leg=$leg outcome=${outcome.name} status=${http?.status ?: 0} ms=$ms bytes=${http?.body?.length ?: 0}")
    return FetchResult(outcome, http, ms)
}
