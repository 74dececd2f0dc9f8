/*
 * Checks AppWebWire.readMint, which turns a sync answer to a session mint request into a Mint
 * outcome.
 */
package com.talsatix.shared.web

import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AppWebWireTest {
    private fun http(status: Int, body: String) = SyncAnswer.Http(status, "application/json", null, null, body)

    @Test
    fun mintAnswersMapToOutcomes() {
        val ok = AppWebWire.readMint(http(200, """{"cookie":"sid","value":"v","max_age":3600}"""), 1_000)
        // Traced: the expiry is now + max_age × 1000, that is 1 000 + 3 600 000 = 3 601 000.
        assertEquals(AppWebWire.Mint.Ok(AppWebWire.Session("sid", "v", 3600, 3_601_000)), ok)
        // Unreadable JSON on a 200 is Failed, not Ok.
        assertEquals(AppWebWire.Mint.Failed, AppWebWire.readMint(http(200, "{broken"), 0))
        assertEquals(AppWebWire.Mint.Revoked, AppWebWire.readMint(http(401, ""), 0))
        assertEquals(AppWebWire.Mint.Disabled, AppWebWire.readMint(http(404, ""), 0))
        assertEquals(AppWebWire.Mint.RateLimited(30), AppWebWire.readMint(http(429, """{"retry_after":30}"""), 0))
        // A 429 without retry_after is still RateLimited, with no delay.
        assertEquals(AppWebWire.Mint.RateLimited(null), AppWebWire.readMint(http(429, ""), 0))
        // An unreachable server maps to Failed.
        assertEquals(AppWebWire.Mint.Failed, AppWebWire.readMint(SyncAnswer.Unreachable(UnreachableReason.TIMEOUT), 0))
    }
}
