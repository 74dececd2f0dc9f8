// Skip lengths: a choice is kept and stored, a length outside the offered choices is refused,
// and load reads what was stored.
package com.talsatix.app.playback

import com.talsatix.app.ui.MemSettings
import com.talsatix.shared.player.SkipLengths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SkipControllerTest {
    @Test
    fun choicesAreStoredAndOthersRefused() {
        val settings = MemSettings()
        val skip = SkipController(settings, direct, direct) {}
        skip.setBack(30)
        skip.setForward(7)
        assertEquals(SkipLengths(back = 30), skip.lengths())
        assertEquals("30", settings.values["skip.back"])
        assertEquals(null, settings.values["skip.forward"])
        val again = SkipController(settings, direct, direct) {}
        again.load()
        assertEquals(30, again.ui.back)
    }
}
