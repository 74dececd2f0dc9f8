/*
 * Checks the DeviceWire parsers on good bodies and broken ones: the start answer, the token
 * answer, the session body and the error code in an HTTP answer.
 */
package com.talsatix.shared.auth

import com.talsatix.shared.sync.SyncAnswer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DeviceWireTest {
    @Test
    fun parsersReadGoodBodiesAndRefuseBrokenOnes() {
        // The relative authorize path is joined to the origin without a doubled slash.
        val started = DeviceWire.readStart("""{"authorize_url":"/auth/device/authorize?flow=f","expires_in":600}""", "https://o.example/")
        assertEquals(DeviceWire.Started("https://o.example/auth/device/authorize?flow=f", 600), started)
        // An address with a javascript scheme is refused.
        assertNull(DeviceWire.readStart("""{"authorize_url":"javascript:x","expires_in":600}""", "https://o.example"))
        val granted = DeviceWire.readToken(
            """{"access_token":"t","device_name":"Desk","account":{"id":"a","display_name":"A","username":null}}""",
        )
        assertEquals("a", granted!!.account.account.value)
        // A token body without the device name and the account fields the good body has is
        // refused.
        assertNull(DeviceWire.readToken("""{"access_token":"t","account":{"id":"a"}}"""))
        assertNull(DeviceWire.readSession("<html>"))
        assertEquals("DEVICE_TOKEN_SCOPE", DeviceWire.errorCode(SyncAnswer.Http(403, "", null, null, """{"error":"DEVICE_TOKEN_SCOPE"}""")))
        // A body that is not JSON has no error code.
        assertNull(DeviceWire.errorCode(SyncAnswer.Http(403, "", null, null, "nope")))
    }
}
