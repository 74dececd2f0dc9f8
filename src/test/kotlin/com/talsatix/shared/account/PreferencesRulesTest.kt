/*
 * Checks how settings and email-language bodies are parsed, and checks the toggle model, which
 * shows a new value at once and can be rolled back.
 */
package com.talsatix.shared.account

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PreferencesRulesTest {
    @Test
    fun `settings flatten the sections and keep only JSON booleans`() {
        // The section names are dropped, a string "true" is not a boolean, and the top-level
        // number "v" is ignored, so only two settings remain.
        val body = """{"privacy": {"profilePublic": true, "showFollows": "true"}, "notifications": {"stationLiveAlerts": false}, "v": 2}"""
        assertEquals(mapOf("profilePublic" to true, "stationLiveAlerts" to false), parseSettings(body))
        // A top-level array or broken JSON gives null.
        assertNull(parseSettings("[true]"))
        assertNull(parseSettings("{oops"))
    }

    @Test
    fun `the email language reads a code or following the site`() {
        assertEquals(EmailLanguage("de"), parseLanguage("""{"preferred": "de"}"""))
        // A null preferred code means following the site; a number is refused.
        assertEquals(EmailLanguage(null), parseLanguage("""{"preferred": null}"""))
        assertNull(parseLanguage("""{"preferred": 3}"""))
        assertNull(parseLanguage("nope"))
    }

    @Test
    fun `a refused write rolls back to the previous value`() {
        val def = SETTING_DEFS.first { it.key == "showStats" }
        // Toggling shows true straight away, before any answer; rolling back restores false and
        // clears the pending mark.
        val m = PrefsModel().loaded(mapOf("showStats" to false), null).toggled("showStats", true)
        assertEquals(true, m.value(def))
        val back = m.rolledBack("showStats", false)
        assertFalse(back.value(def))
        assertFalse(back.isPending("showStats"))
        // Writing showStats is a PATCH to the profile settings path.
        assertEquals("PATCH /api/v2/user/settings/profile",
            settingWriteRequest(com.talsatix.shared.store.AccountId("u"), def, true).let { "${it.method} ${it.path}" })
    }
}
