/*
 * Checks the profile editing rules. Each field is validated on its own. A draft turns only its
 * changed, valid fields into a PATCH request. Server answers map to account outcomes. Avatar paths
 * are resolved against a media base address.
 */
package com.talsatix.shared.account

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProfileRulesTest {
    /**
     * The starting profile; because its name is already "Ada", setting the name to "Ada" is no
     * change.
     */
    private val profile = Profile("Ada", "ada_l", "", null, null, "/a.png")

    @Test
    fun `each field's rules give its problem`() {
        // Two characters is too short, and a space gives BAD_CHARS.
        assertEquals(FieldProblem.TOO_SHORT, ProfileRules.problem(ProfileField.USERNAME, "ab"))
        assertEquals(FieldProblem.BAD_CHARS, ProfileRules.problem(ProfileField.USERNAME, "ada lovelace"))
        // An ftp scheme and a localhost host both give BAD_URL; an empty website passes.
        assertEquals(FieldProblem.BAD_URL, ProfileRules.problem(ProfileField.WEBSITE, "ftp://x.org"))
        assertEquals(FieldProblem.BAD_URL, ProfileRules.problem(ProfileField.WEBSITE, "https://localhost"))
        assertNull(ProfileRules.problem(ProfileField.WEBSITE, ""))
        // A newline is a control character in a name but is allowed in a bio.
        assertEquals(FieldProblem.CONTROL, ProfileRules.problem(ProfileField.NAME, "Ada\nL"))
        assertNull(ProfileRules.problem(ProfileField.BIO, "line one\nline two"))
        // The limit counts a surrogate pair as one character.
        assertNull(ProfileRules.problem(ProfileField.NAME, "😀".repeat(50)))
        // Fifty emoji pass and 51 letters fail, so the limit is 50 characters.
        assertEquals(FieldProblem.TOO_LONG, ProfileRules.problem(ProfileField.NAME, "a".repeat(51)))
    }

    @Test
    fun `a draft sends only its changed fields and only when they pass`() {
        // A value equal to the original counts as unchanged, so there is nothing to send and
        // request gives null.
        val same = ProfileDraft(profile).with(ProfileField.NAME, "Ada")
        assertTrue(same.changed().isEmpty())
        assertNull(same.request(AccountId("u1")))
        // An invalid username blocks saving.
        val bad = same.with(ProfileField.USERNAME, "x")
        assertFalse(bad.canSave())
        val good = same.with(ProfileField.USERNAME, "ada.byron")
        val req = good.request(AccountId("u1"))!!
        assertEquals("PATCH /api/v2/user/profile", "${req.method} ${req.path}")
        // Only the username changed, so it is the only key in the body.
        assertEquals("""{"username":"ada.byron"}""", req.body)
    }

    @Test
    fun `answers map to account outcomes`() {
        fun http(status: Int, body: String) = accountOutcome(SyncAnswer.Http(status, "application/json", null, null, body))
        val done = http(200, """{"authenticated": true, "profile": {"name": "Ada", "username": "ada_l"}}""")
        assertEquals("ada_l", (done as AccountOutcome.Done).profile?.username)
        // A 204 has no body, so Done carries no profile.
        assertEquals(AccountOutcome.Done(null), http(204, ""))
        assertEquals(AccountOutcome.Taken, http(409, """{"error": "USERNAME_TAKEN"}"""))
        // A 409 without USERNAME_TAKEN is a plain Conflict; a 429 splits on its error code into
        // Cooldown, with the next allowed time, or Limited, with retryAfter seconds.
        assertEquals(AccountOutcome.Conflict, http(409, "{}"))
        assertEquals(AccountOutcome.Cooldown("2027-01-01T00:00:00Z"),
            http(429, """{"error": "USERNAME_COOLDOWN", "nextChangeAt": "2027-01-01T00:00:00Z"}"""))
        assertEquals(AccountOutcome.Limited(30), http(429, """{"error": "RATE_LIMITED", "retryAfter": 30}"""))
        assertEquals(AccountOutcome.NotAvailable, http(403, """{"error": "DEVICE_TOKEN_SCOPE"}"""))
        // A 403 whose body is not JSON has no error code, so it gives Failed rather than
        // NotAvailable.
        assertEquals(AccountOutcome.Failed, http(403, "not json"))
        assertEquals(AccountOutcome.Offline, accountOutcome(SyncAnswer.Unreachable(com.talsatix.shared.sync.UnreachableReason.TIMEOUT)))
    }

    @Test
    fun `avatar paths resolve against the base and full URLs stay`() {
        // A leading-slash path joins to a base ending in a slash without doubling it; a full URL
        // is kept as given, and a blank path gives null.
        assertEquals("https://m.example/a/b.png", resolveAvatar("/a/b.png", "https://m.example/"))
        assertEquals("https://cdn.example/x.png", resolveAvatar("https://cdn.example/x.png", "https://m.example"))
        assertNull(resolveAvatar("  ", "https://m.example"))
    }
}
