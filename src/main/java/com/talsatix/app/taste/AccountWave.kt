package com.talsatix.app.taste

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.taste.DeviceWave
import com.talsatix.shared.taste.SignalOutcome
import com.talsatix.shared.taste.waveRequest
import java.util.concurrent.Executor

/**
 * Sends a wave seed for the signed-in account. The checks run on [io],
 * the exchange on [net], and the answer is delivered on [main].
 */
class AccountWave(
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val account: () -> AccountId,
    private val reachability: () -> Reachability,
    private val nowMs: () -> Long,
) {
    /** Push [seed]. Result lands ON MAIN — the exchange's outcome, DOWN
     * when the network is known down, or null for the device account
     * (nothing is sent in either of the last two cases). */
    fun put(seed: DeviceWave, done: (SignalOutcome?) -> Unit) {
        // The account and reachability checks run on io, off the caller's thread.
        io.execute {
            val who = account()
            // The device account sends nothing, but done still runs, on main, with null.
            if (who == AccountId.DEVICE) { main.execute { done(null) }; return@execute }
            if (reachability() == Reachability.DOWN) { main.execute { done(SignalOutcome.DOWN) }; return@execute }
            val request = waveRequest(who, seed)
            net.execute {
                // exchangeSignal turns transport exceptions into an outcome, so done is reached
                // even when the exchange throws.
                val result = exchangeSignal(transport, request, nowMs)
                val outcome = result.outcome
                // The outcome is read on net and only the callback hops to main.
                main.execute { done(outcome) }
            }
        }
    }
}
