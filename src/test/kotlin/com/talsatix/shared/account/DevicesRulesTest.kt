/*
 * Checks the pure rules behind the devices screen without a server. A platform string maps to a
 * device kind. Answers to a revoke request are sorted into outcomes. A device-list body is parsed
 * into a model that splits the current device from the others and keeps revoking the others closed
 * until a given time.
 */
package com.talsatix.shared.account

import com.talsatix.shared.sync.SyncAnswer
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DevicesRulesTest {
    /**
     * Builds an HTTP answer with a JSON content type and the given status and body.
     */
    private fun http(status: Int, body: String = "") = SyncAnswer.Http(status, "application/json", null, null, body)

    @Test
    fun `the platform names the device kind`() {
        assertEquals(DeviceKind.COMPUTER, deviceKind("Windows 11"))
        assertEquals(DeviceKind.COMPUTER, deviceKind("macOS"))
        assertEquals(DeviceKind.PHONE, deviceKind("android"))
        // Both "android" and a missing platform give PHONE.
        assertEquals(DeviceKind.PHONE, deviceKind(null))
    }

    @Test
    fun `revoke answers are classified`() {
        assertEquals(RevokeOutcome.Done, classifyRevoke(http(204)))
        assertEquals(RevokeOutcome.IsCurrent, classifyRevoke(http(409, """{"error": "IS_CURRENT"}""")))
        assertEquals(RevokeOutcome.TooNew(Instant.parse("2027-01-01T00:00:00Z").toEpochMilli()),
            classifyRevoke(http(403, """{"error": "DEVICE_TOO_NEW", "availableAt": "2027-01-01T00:00:00Z"}""")))
        // DEVICE_TOO_NEW without availableAt has no time to carry, so it falls to Failed.
        assertEquals(RevokeOutcome.Failed, classifyRevoke(http(403, """{"error": "DEVICE_TOO_NEW"}""")))
        assertEquals(RevokeOutcome.NotAvailable, classifyRevoke(http(405)))
        // A 405 and a 403 with DEVICE_TOKEN_SCOPE both mean NotAvailable; a missing answer means
        // Offline, and a 500 means Failed.
        assertEquals(RevokeOutcome.NotAvailable, classifyRevoke(http(403, """{"error": "DEVICE_TOKEN_SCOPE"}""")))
        assertEquals(RevokeOutcome.Offline, classifyRevoke(null))
        assertEquals(RevokeOutcome.Failed, classifyRevoke(http(500)))
    }

    @Test
    fun `the device list parses and a new device waits to sign others out`() {
        // The third entry has no id and is dropped, so only "b" is left among the others.
        val list = parseDevices(
            """{"devices": [{"id": "a", "name": "Desk", "platform": "linux", "current": true, "createdAt": "2026-01-01T00:00:00Z"},
                {"id": "b", "name": "Phone", "lastUsedAt": "2026-02-01T00:00:00Z"}, {"name": "no id"}],
               "revokeOthersAt": "2026-03-01T00:00:00Z"}""",
        )!!
        val model = DevicesModel().loaded(list)
        assertEquals("a", model.current?.id)
        assertEquals(listOf("b"), model.others.map { it.id })
        val at = Instant.parse("2026-03-01T00:00:00Z").toEpochMilli()
        // One millisecond before revokeOthersAt the model is still waiting and cannot revoke; at
        // that exact instant it can.
        assertTrue(model.waiting(at - 1))
        assertFalse(model.canRevoke(at - 1))
        assertTrue(model.canRevoke(at))
        // A body without a devices array, or one that is not JSON, gives null.
        assertNull(parseDevices("""{"rows": []}"""))
        assertNull(parseDevices("<html>"))
    }
}
