/*
 * The account's signed-in devices: the list and its parser, the revoke requests and what their
 * answers mean, and the devices screen's model with the wait a new device has before it can sign
 * others out.
 */
package com.talsatix.shared.account

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** What a device is, for its icon. */
enum class DeviceKind { PHONE, COMPUTER }

/** The kind of a device from its reported [platform]; an unknown or missing platform is a phone. */
fun deviceKind(platform: String?): DeviceKind {
    val p = platform?.lowercase() ?: return DeviceKind.PHONE
    val computer = listOf("windows", "mac", "linux", "desktop", "web")
    return if (computer.any { it in p }) DeviceKind.COMPUTER else DeviceKind.PHONE
}

/** One signed-in device; [current] marks the device asking. */
data class DeviceRow(
    val id: String,
    val name: String,
    val platform: String?,
    val lastUsedAtMs: Long?,
    val createdAtMs: Long?,
    val current: Boolean,
)

/** The parsed list: its [devices], and when this device may sign others out ([revokeOthersAtMs]). */
data class DeviceList(val devices: List<DeviceRow>, val revokeOthersAtMs: Long?)

/** The devices screen's phase. */
enum class DevicesPhase { LOADING, READY, ERROR, OFFLINE, UNAVAILABLE }

/** The devices screen's model. */
data class DevicesModel(
    val phase: DevicesPhase = DevicesPhase.LOADING,
    val devices: List<DeviceRow> = emptyList(),
    /** Until this time this device may not sign others out; null when it may. */
    val revokeOthersAtMs: Long? = null,
) {
    val current: DeviceRow? get() = devices.firstOrNull { it.current }
    val others: List<DeviceRow> get() = devices.filterNot { it.current }

    /** No other device is signed in. */
    val onlyThis: Boolean get() = others.isEmpty()

    /** "Sign out all others" shows from two other devices on; one has its own button. */
    val showRevokeOthers: Boolean get() = others.size >= 2

    /** Whether this device still waits before it may sign others out at [nowMs]. */
    fun waiting(nowMs: Long): Boolean = revokeOthersAtMs?.let { nowMs < it } ?: false

    /** A revoke may be sent: the list is shown and no wait runs. */
    fun canRevoke(nowMs: Long): Boolean = phase == DevicesPhase.READY && !waiting(nowMs)

    /** A read started: a shown list stays while it runs. */
    fun loading(): DevicesModel = if (phase == DevicesPhase.READY) this else copy(phase = DevicesPhase.LOADING)

    fun failed(offline: Boolean): DevicesModel = copy(phase = if (offline) DevicesPhase.OFFLINE else DevicesPhase.ERROR)

    fun unavailable(): DevicesModel = copy(phase = DevicesPhase.UNAVAILABLE)

    fun loaded(list: DeviceList): DevicesModel = DevicesModel(DevicesPhase.READY, list.devices, list.revokeOthersAtMs)

    /** The server said to wait until [availableAtMs]; a time already past clears the wait. */
    fun waitingUntil(availableAtMs: Long, nowMs: Long): DevicesModel =
        copy(revokeOthersAtMs = availableAtMs.takeIf { it > nowMs })
}

/** `GET /api/v2/user/devices` for [who], no parameters. */
fun devicesRequest(who: AccountId): SyncRequest =
    SyncRequest(who, "GET", "/api/v2/user/devices", null, null, true)

/** `DELETE /api/v2/user/devices/{id}` for [who]: signs device [id] out. */
fun revokeDeviceRequest(who: AccountId, id: String): SyncRequest =
    SyncRequest(who, "DELETE", "/api/v2/user/devices/" + java.net.URLEncoder.encode(id, Charsets.UTF_8), null, null, true)

/** `POST /api/v2/user/devices/revoke-others` for [who], no body: signs every other device out. */
fun revokeOthersRequest(who: AccountId): SyncRequest =
    SyncRequest(who, "POST", "/api/v2/user/devices/revoke-others", null, null, true)

/** This sign-in may not manage devices here: 405, or 403 with the code `DEVICE_TOKEN_SCOPE`. */
fun devicesNotAvailable(reply: SyncAnswer.Http): Boolean =
    reply.status == 405 || (reply.status == 403 && wireErrorCode(reply.body) == "DEVICE_TOKEN_SCOPE")

/**
 * The list in `{"devices": [{"id", "name", "platform", "lastUsedAt", "createdAt", "current"}],
 * "revokeOthersAt"}` (times ISO-8601, optional); rows without an id are dropped. Null when the body
 * does not parse or has no `devices` array.
 */
fun parseDevices(body: String): DeviceList? {
    val o = jsonObjectOf(body) ?: return null
    val rows = o["devices"] as? JsonArray ?: return null
    val devices = rows.mapNotNull { el ->
        val d = el as? JsonObject ?: return@mapNotNull null
        val id = d.text("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        DeviceRow(
            id = id,
            name = d.text("name").orEmpty(),
            platform = d.text("platform"),
            lastUsedAtMs = isoMs(d.text("lastUsedAt")),
            createdAtMs = isoMs(d.text("createdAt")),
            current = d.text("current") == "true",
        )
    }
    return DeviceList(devices, isoMs(o.text("revokeOthersAt")))
}

/** What a revoke came to. */
sealed interface RevokeOutcome {
    data object Done : RevokeOutcome
    /** This device is too new to sign others out before [availableAtMs]. */
    data class TooNew(val availableAtMs: Long) : RevokeOutcome
    /** The named device is the one asking. */
    data object IsCurrent : RevokeOutcome
    data object NotAvailable : RevokeOutcome
    data object Failed : RevokeOutcome
    data object Offline : RevokeOutcome
}

/**
 * Classifies a revoke answer: no answer is Offline, 2xx Done, 409 `IS_CURRENT` IsCurrent, 403
 * `DEVICE_TOO_NEW` with `availableAt` (ISO-8601) beside the code TooNew, 405 or 403 `DEVICE_TOKEN_SCOPE` NotAvailable, anything
 * else Failed.
 */
fun classifyRevoke(answer: SyncAnswer?): RevokeOutcome {
    val http = answer as? SyncAnswer.Http ?: return RevokeOutcome.Offline
    val code = wireErrorCode(http.body)
    return when {
        http.status in 200..299 -> RevokeOutcome.Done
        devicesNotAvailable(http) -> RevokeOutcome.NotAvailable
        http.status == 409 && code == "IS_CURRENT" -> RevokeOutcome.IsCurrent
        http.status == 403 && code == "DEVICE_TOO_NEW" -> {
            val at = isoMs(jsonObjectOf(http.body)?.text("availableAt"))
            if (at != null) RevokeOutcome.TooNew(at) else RevokeOutcome.Failed
        }
        else -> RevokeOutcome.Failed
    }
}

/** Epoch ms of an ISO-8601 instant, or null. */
private fun isoMs(raw: String?): Long? =
    raw?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
