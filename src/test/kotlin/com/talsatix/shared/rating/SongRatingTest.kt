/*
 * Tests SongRatingWire, which maps an HTTP answer to a RatingOutcome by its status and reads
 * rating bodies, and SongKeys, which builds a matching key from two text parts. http builds a JSON
 * answer with a given status and body.
 */
package com.talsatix.shared.rating

import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SongRatingTest {
    private fun http(status: Int, body: String = "") = SyncAnswer.Http(status, "application/json", null, null, body)

    @Test
    fun outcomesFollowTheStatus() {
        // 200 reads the rating from the body; 204 gives Done with no rating.
        assertEquals(RatingOutcome.Done(MyRating(1, "t1")), SongRatingWire.outcome(http(200, """{"score":1,"ratedAt":"t1"}"""), true))
        assertEquals(RatingOutcome.Done(null), SongRatingWire.outcome(http(204), false))
        // A 409 carries the server's current rating under "current".
        assertEquals(RatingOutcome.Conflict(MyRating(-1, "t0")), SongRatingWire.outcome(http(409, """{"current":{"score":-1,"ratedAt":"t0"}}"""), true))
        assertEquals(RatingOutcome.NotAvailable, SongRatingWire.outcome(http(403), true))
        assertEquals(RatingOutcome.NotFound, SongRatingWire.outcome(http(404), true))
        assertEquals(RatingOutcome.SignedOut, SongRatingWire.outcome(http(401), true))
        // 429 reads retryAfter into Limited.
        assertEquals(RatingOutcome.Limited(30), SongRatingWire.outcome(http(429, """{"retryAfter":30}"""), true))
        // A transport failure with no HTTP answer gives Failed.
        assertEquals(RatingOutcome.Failed, SongRatingWire.outcome(SyncAnswer.Unreachable(UnreachableReason.CONNECTION), true))
        // A score of -1 maps to DOWN.
        assertEquals(ThumbState.DOWN, ThumbState.fromScore(-1))
    }

    @Test
    fun parsersReadGoodBodiesAndRefuseBrokenOnes() {
        assertEquals(ResolveRead.Found("glow"), SongRatingWire.parseResolve("""{"slug":"glow"}"""))
        // A null slug is an answer, Unknown, not a parse failure; non-JSON gives null.
        assertEquals(ResolveRead.Unknown, SongRatingWire.parseResolve("""{"slug":null}"""))
        assertNull(SongRatingWire.parseResolve("<html>"))
        // parseMine keys each rating by its slug; a body without ratings gives null.
        assertEquals(mapOf("glow" to MyRating(1, "t")), SongRatingWire.parseMine("""{"ratings":[{"slug":"glow","score":1,"ratedAt":"t"}]}"""))
        assertNull(SongRatingWire.parseMine("""{"nope":1}"""))
        // Keys ignore case, surrounding spaces and repeated inner spaces.
        assertEquals(SongKeys.keyOf(" Nova  Lights", "GLOW"), SongKeys.keyOf("nova lights", "glow"))
        // An empty part gives no key.
        assertNull(SongKeys.keyOf("", "x"))
    }
}
