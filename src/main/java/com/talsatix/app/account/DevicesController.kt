/*
 * Loads the signed-in account's device list and sends revocations, running each exchange on the
 * net executor and applying its result on the main executor. open() bumps a generation ticket and
 * marks the model loading, and applyList maps the reply onto an offline, unavailable, failed or
 * loaded model. revoke and revokeOthers both go through run, which allows one request at a time
 * while the model permits revoking. apply then reloads the list, records a wait, sets blocked or
 * counts a failure. Any reply is dropped once a newer open has started or the account has changed.
 */
package com.talsatix.app.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsatix.shared.account.DevicesModel
import com.talsatix.shared.account.classifyRevoke
import com.talsatix.shared.account.devicesNotAvailable
import com.talsatix.shared.account.devicesRequest
import com.talsatix.shared.account.parseDevices
import com.talsatix.shared.account.revokeDeviceRequest
import com.talsatix.shared.account.revokeOthersRequest
import com.talsatix.shared.account.RevokeOutcome
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport

import java.util.concurrent.Executor

/** Log tag for this controller's events. */
private const val TAG = "OcDevices"

/**
 * Owns the devices model; after a revoke that succeeded it reads the list
 * from the server again.
 */
class DevicesController(
    private val account: () -> AccountId?,
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (tag: String, line: String) -> Unit = { _, _ -> },
) {

    var model: DevicesModel by mutableStateOf(DevicesModel())
        private set

    /** Count of failed revoke requests. */
    var failures by mutableIntStateOf(0)
        private set

    var busy by mutableStateOf(false)
        private set

    /** Set when the server reports revocation as not available; cleared on open. */
    var blocked by mutableStateOf(false)
        private set

    /** Open generation: a reply is applied only if no newer open has started. */
    private var ticket = 0

    /** The sign-in whose list is on screen; a switch rebuilds it, a reload does not. */
    private var openAccount: String? = null

    private fun say(line: String) = log(TAG, line)

    // Any exception from the exchange becomes null, which applyList treats as offline and which
    // classifyRevoke receives as is.
    private fun send(request: SyncRequest): SyncAnswer? =
        try {
            transport.exchange(request)
        } catch (e: Exception) {
            null
        }

    fun open() {
        // With no signed-in account nothing loads and the ticket stays unchanged.
        val owner = account()?.value ?: return
        ticket++
        val generation = ticket
        blocked = false
        // A different account discards the old rows, while reopening the same account keeps them
        // on screen during loading.
        if (openAccount != owner) {
            model = DevicesModel()
            openAccount = owner
        }
        model = model.loading()
        net.execute {
            val answer = send(devicesRequest(AccountId(owner)))
            main.execute {
                // This drops stale replies; for example, if open runs at ticket 3 and again at
                // ticket 4, the reply tagged 3 is ignored.
                if (generation != ticket || account()?.value != owner) return@execute
                applyList(answer)
            }
        }
    }

    private fun applyList(answer: SyncAnswer?) {
        // Only an Http answer is read, so null or any other answer kind counts as offline.
        val reply = answer as? SyncAnswer.Http
        if (reply == null) {
            model = model.failed(offline = true)
            say("list result=DOWN")
            return
        }
        if (devicesNotAvailable(reply)) {
            model = model.unavailable()
            say("list result=NOT_AVAILABLE status=${reply.status}")
            return
        }
        // A non-200 status is never parsed and ends in the failed state.
        val parsed = if (reply.status == 200) parseDevices(reply.body) else null
        if (parsed == null) {
            model = model.failed(offline = false)
            say("list result=FAIL status=${reply.status}")
            return
        }
        model = model.loaded(parsed)
        say("list result=OK rows=${parsed.devices.size} others=${model.others.size} waiting=${model.waiting(nowMs())}")
    }

    /** The current device is never revoked here. */
    fun revoke(id: String) {
        if (model.current?.id == id) return
        run("one") { revokeDeviceRequest(it, id) }
    }

    fun revokeOthers() {
        run("others") { revokeOthersRequest(it) }
    }

    private fun run(scope: String, request: (AccountId) -> SyncRequest) {
        val owner = account()?.value ?: return
        // This allows a single revoke in flight, and only while the model allows revoking at the
        // current time.
        if (busy || !model.canRevoke(nowMs())) return
        busy = true
        // The ticket is captured but not bumped, so an open() during the revoke makes its result
        // stale.
        val generation = ticket
        net.execute {
            val outcome = classifyRevoke(send(request(AccountId(owner))))
            main.execute {
                // busy is cleared before the staleness check, so a dropped result still frees the
                // controller for another revoke.
                busy = false
                if (generation != ticket || account()?.value != owner) return@execute
                apply(scope, outcome)
            }
        }
    }

    private fun apply(scope: String, outcome: RevokeOutcome) {
        say("revoke scope=$scope result=${when (outcome) {
            RevokeOutcome.Done -> "DONE"
            is RevokeOutcome.TooNew -> "TOO_NEW"
            RevokeOutcome.IsCurrent -> "IS_CURRENT"
            RevokeOutcome.NotAvailable -> "NOT_AVAILABLE"
            RevokeOutcome.Failed -> "FAIL"
            RevokeOutcome.Offline -> "DOWN"
        }}")
        when (outcome) {
            // Both outcomes reload the list through open(), which bumps the ticket.
            RevokeOutcome.Done, RevokeOutcome.IsCurrent -> open()
            is RevokeOutcome.TooNew -> model = model.waitingUntil(outcome.availableAtMs, nowMs())
            RevokeOutcome.NotAvailable -> blocked = true
            // Failures only increment the counter and leave the model unchanged.
            RevokeOutcome.Failed, RevokeOutcome.Offline -> failures++
        }
    }
}
