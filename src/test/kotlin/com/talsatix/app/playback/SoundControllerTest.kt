// Sound effects: a switched effect is stored and applied; live playback never trims silence; a
// show's own sound settings win over the global ones; an effect the output lacks stays off.
package com.talsatix.app.playback

import com.talsatix.app.ui.MemSettings
import com.talsatix.shared.player.SoundPrefs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SoundControllerTest {
    private class Sink : SoundApplier {
        var trim = false
        var boost = false
        override fun setSkipSilence(on: Boolean) { trim = on }
        override fun setVoiceBoost(on: Boolean): BoostResult { boost = on; return if (on) BoostResult.ON else BoostResult.OFF }
    }

    @Test
    fun effectsFollowGlobalShowAndLive() {
        val settings = MemSettings()
        val sound = SoundController(settings, direct, direct) {}
        val sink = Sink()
        sound.attach(sink)
        sound.setTrimSilence(true)
        assertEquals("1", settings.values["sound.trimSilence"])
        assertEquals(true, sink.trim)
        sound.setLive(true)
        assertEquals(false, sink.trim)
        sound.setLive(false)
        sound.setShow(SoundPrefs(trimOn = false, boostOn = true, evenOn = false, clearOn = false, monoOn = false))
        assertEquals(false, sink.trim)
        assertEquals(true, sink.boost)
        sound.setEvenVolume(true)
        assertEquals(null, settings.values["sound.evenVolume"])
    }
}
