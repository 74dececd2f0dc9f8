/*
 * Checks the station submission draft: the required fields and which missing one is named first,
 * field rules for addresses, country and length, how server answers map to outcomes, and round
 * trips of the stored draft and submitter.
 */
package com.talsatix.shared.create

import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StationDraftTest {
    /**
     * A draft with every required field filled and no website.
     */
    private val full = StationDraft(
        key = "k1", name = "Harbour FM", streamUrl = "https://radio.example.org:8000/live",
        countryCode = "PT", countryName = "Portugal", submitterEmail = "me@example.org",
    )

    @Test
    fun `a full draft is valid and the first empty required field is the one missing`() {
        assertTrue(validateDraft(full).isEmpty())
        assertNull(firstMissing(full))
        // Only the key and submitter email are set, so name is missing first; once name is filled,
        // stream is next.
        val empty = StationDraft("k2", submitterEmail = "me@example.org")
        assertEquals(SubmitField.NAME, firstMissing(empty))
        assertEquals(SubmitField.STREAM, firstMissing(empty.with(SubmitField.NAME, "X")))
        assertEquals(FieldProblem.REQUIRED, validateDraft(empty)[SubmitField.COUNTRY])
    }

    @Test
    fun `field rules refuse bad addresses, typed countries and overlong text`() {
        // A stream or website without a scheme is invalid, while the unset website of the full
        // draft has no problem.
        assertEquals(FieldProblem.INVALID, fieldProblem(full.with(SubmitField.STREAM, "radio.example.org"), SubmitField.STREAM))
        assertEquals(FieldProblem.INVALID, fieldProblem(full.with(SubmitField.WEBSITE, "www"), SubmitField.WEBSITE))
        assertNull(fieldProblem(full, SubmitField.WEBSITE))
        // A country name typed into the country field is UNKNOWN.
        assertEquals(FieldProblem.UNKNOWN, fieldProblem(full.with(SubmitField.COUNTRY, "Portugal"), SubmitField.COUNTRY))
        assertEquals(FieldProblem.INVALID, fieldProblem(full.with(SubmitField.SUBMITTER_EMAIL, "me@"), SubmitField.SUBMITTER_EMAIL))
        // Twenty-one characters exceeds the frequency limit.
        assertEquals(FieldProblem.TOO_LONG, fieldProblem(full.copy(frequency = "1".repeat(21)), SubmitField.FREQUENCY))
    }

    @Test
    fun `submission answers map to outcomes`() {
        fun http(status: Int, body: String) = submissionOutcome(SyncAnswer.Http(status, "application/json", null, null, body))
        assertEquals(SubmitOutcome.Sent, http(201, "{}"))
        // The field name in the body maps to a submit field; the flag is true for the 409
        // duplicate and false for the 422 unknown.
        assertEquals(SubmitOutcome.Refused(SubmitField.STREAM, true), http(409, """{"error": "DUPLICATE", "field": "streamUrl"}"""))
        assertEquals(SubmitOutcome.Refused(SubmitField.COUNTRY, false), http(422, """{"error": "UNKNOWN", "field": "country"}"""))
        // An error with no field is a plain rejection.
        assertEquals(SubmitOutcome.Rejected, http(422, """{"error": "INVALID"}"""))
        // The retry delay from the body is carried into Limited.
        assertEquals(SubmitOutcome.Limited(60), http(429, """{"error": "RATE_LIMITED", "retryAfter": 60}"""))
        assertEquals(SubmitOutcome.Paused, http(503, """{"error": "PAUSED"}"""))
        assertEquals(SubmitOutcome.Offline, submissionOutcome(SyncAnswer.Unreachable(UnreachableReason.CONNECTION)))
    }

    @Test
    fun `the stored draft reads back and junk reads as nothing`() {
        assertEquals(full, decodeDraft(encodeDraft(full)))
        // A body without a key and text that is not an object both decode to null.
        assertNull(decodeDraft("""{"name": "no key"}"""))
        assertNull(decodeDraft("]"))
        assertEquals(Submitter("Ada", "a@b.c"), decodeSubmitter(encodeSubmitter(Submitter("Ada", "a@b.c"))))
        assertNull(decodeSubmitter("x"))
    }
}
