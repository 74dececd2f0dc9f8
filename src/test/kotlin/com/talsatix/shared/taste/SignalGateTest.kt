/*
 * Covers SignalGate, which decides whether a taste signal may be sent now, with a hand-moved
 * clock. The steps are signed out, offline, backoff after failures, and a refusal. It also checks
 * classifySignal's mapping of HTTP statuses and beatBody's JSON.
 */
package com.talsatix.shared.taste

import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SignalGateTest {
    private var now = 0L
    private val gate = SignalGate { now }

    @Test
    fun `signals wait for a signed-in, reachable device and back off after failures`() {
        // Sign-in is checked before reachability.
        assertEquals(SkipReason.SIGNED_OUT, gate.check(false, Reachability.ONLINE))
        assertEquals(SkipReason.OFFLINE, gate.check(true, Reachability.DOWN))
        assertNull(gate.check(true, Reachability.ONLINE))
        // One failure blocks sending for 30 s, and the check at 30 000 ms passes again.
        gate.record(SignalOutcome.FAILED)
        assertEquals(SkipReason.BACKOFF, gate.check(true, Reachability.ONLINE))
        now = 30_000
        assertNull(gate.check(true, Reachability.ONLINE))
        gate.record(SignalOutcome.DOWN) // second failure in a row: 60 s
        // 89 999 ms is 1 ms short of 30 000 + 60 000, so sending is still blocked.
        now = 30_000 + 59_999
        assertEquals(SkipReason.BACKOFF, gate.check(true, Reachability.ONLINE))
        now += 1
        gate.record(SignalOutcome.SENT)
        // SENT reset the failure count, so this LIMITED counts as a first failure.
        gate.record(SignalOutcome.LIMITED) // the count restarted: 30 s again
        now += 30_000
        assertNull(gate.check(true, Reachability.ONLINE))
        gate.record(SignalOutcome.REFUSED)
        // After REFUSED, sending is still blocked 1 ms short of 600 s, and the reason is REFUSED
        // rather than BACKOFF.
        now += 599_999
        assertEquals(SkipReason.REFUSED, gate.check(true, Reachability.ONLINE))
    }

    @Test
    fun `answers classify and bad station ids make no beat`() {
        fun http(status: Int) = classifySignal(SyncAnswer.Http(status, "", null, null, ""))
        assertEquals(SignalOutcome.SENT, http(202))
        assertEquals(SignalOutcome.REFUSED, http(401))
        assertEquals(SignalOutcome.LIMITED, http(429))
        assertEquals(SignalOutcome.FAILED, http(500))
        // A station id that fails validation gives no body at all.
        assertNull(beatBody("sid", PickKind.LIKE, "bad id", null, 1, 2))
        // The dwell of -4 is written as 0, the kind is lower-case, and the null argument adds no
        // field.
        assertEquals("""{"sid":"sid","kind":"nope","stationId":"s1","atMs":1,"dwellS":0}""",
            beatBody("sid", PickKind.NOPE, "s1", null, 1, -4))
    }
}
