package com.talsatix.app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.player.AdvancedSound
import com.talsatix.shared.player.SoundPrefs
import com.talsatix.shared.player.effectiveSound
import com.talsatix.shared.player.formatSoundFlag
import com.talsatix.shared.player.parseSoundFlag
import com.talsatix.ui.platform.DeviceSettings
import java.util.concurrent.Executor

/**
 * Live-audio-effects owner: observable state, prefs round-trip through
 * [DeviceSettings], and actuation delegated to a [SoundApplier] sink. The
 * effective flags are resolved from (global, per-show) by [effectiveSound].
 */
class SoundController(
    private val settings: DeviceSettings,
    private val io: Executor,
    private val main: Executor,
    private val log: (String) -> Unit,
) {
    /**
     * All effects stay off until load() delivers the stored flags.
     */
    var global: SoundPrefs by mutableStateOf(SoundPrefs(false, false, false, false, false))
        private set

    /** Capabilities reported by the attached applier; null when unknown. */
    var advanced: AdvancedCaps? by mutableStateOf(null)
        private set

    /** False once the applier reports voice boost as unavailable on this device. */
    var boostAvailable: Boolean by mutableStateOf(true)
        private set

    var savedMs: Long? by mutableStateOf(null)

    private var show: SoundPrefs? = null
    private var live = false
    private var applier: SoundApplier? = null

    fun load() {
        val seen = global
        io.execute {
            val read =
                SoundPrefs(
                    trimOn = parseSoundFlag(settings.get("sound.trimSilence")),
                    boostOn = parseSoundFlag(settings.get("sound.voiceBoost")),
                    evenOn = parseSoundFlag(settings.get("sound.evenVolume")),
                    clearOn = parseSoundFlag(settings.get("sound.clearVoice")),
                    monoOn = parseSoundFlag(settings.get("sound.mono")),
                )
            // Hop back to main before touching observable state and the applier.
            main.execute {
                // A setter changed the prefs since this read began: read again so its write is seen.
                if (global !== seen) {
                    load()
                    return@execute
                }
                global = read
                reapply()
            }
        }
    }

    /** True when any effect is effectively on. */
    fun anyOn(): Boolean = effectiveSound(global, show).let { it.trimOn || it.boostOn || it.evenOn || it.clearOn || it.monoOn }

    fun attach(applier: SoundApplier) {
        this.applier = applier
        advanced = applier.advancedCaps
        // Reloading re-reads the stored prefs and reapplies them onto the newly attached applier.
        load()
    }

    /** Detach sheds ONLY the boost element, and only while that applier still owns it. */
    fun detach(applier: SoundApplier) {
        if (this.applier !== applier) return
        // Only boost is switched off here; the other effects stay as last set on this applier.
        applier.setVoiceBoost(false)
        this.applier = null
    }

    fun setTrimSilence(on: Boolean) {
        global = global.copy(trimOn = on)
        io.execute { settings.put("sound.trimSilence", formatSoundFlag(on)) }
        reapply()
    }

    fun setVoiceBoost(on: Boolean) {
        // Turning boost off is always allowed. Turning it on is refused once boost has been
        // reported unavailable.
        if (on && !boostAvailable) return // unavailable on this device
        global = global.copy(boostOn = on)
        io.execute { settings.put("sound.voiceBoost", formatSoundFlag(on)) }
        reapply()
    }

    /** Guarded like the boost row: an unavailable effect never persists a key. */
    fun setEvenVolume(on: Boolean) {
        // Unknown capabilities (null) count as unsupported, so the effect cannot be switched on.
        if (on && advanced?.evenVolume != true) return
        global = global.copy(evenOn = on)
        io.execute { settings.put("sound.evenVolume", formatSoundFlag(on)) }
        reapply()
    }

    fun setClearVoice(on: Boolean) {
        if (on && advanced?.clearVoice != true) return
        global = global.copy(clearOn = on)
        io.execute { settings.put("sound.clearVoice", formatSoundFlag(on)) }
        reapply()
    }

    fun setMono(on: Boolean) {
        if (on && advanced?.mono != true) return
        global = global.copy(monoOn = on)
        io.execute { settings.put("sound.mono", formatSoundFlag(on)) }
        reapply()
    }

    /** Per-show override; null follows the global prefs. */
    fun setShow(prefs: SoundPrefs?) {
        // Equal prefs skip a redundant reapply and its log line.
        if (show == prefs) return
        show = prefs
        reapply()
    }

    /** Live playback skips trimming and the DSP effects. */
    fun setLive(live: Boolean) {
        if (this.live == live) return
        this.live = live
        reapply()
    }

    /** Resolve + actuate — the single path every state change funnels through. */
    fun reapply() {
        // Without an applier the state is kept, and the load run by attach applies it later.
        val target = applier ?: return
        // Re-ask on every reconcile: the capabilities may only become known
        // after attach, so caching the first reply could hide them.
        val caps = target.advancedCaps
        advanced = caps
        val eff = effectiveSound(global, show)
        // Live playback forces trimming off whatever the prefs say.
        val trim = eff.trimOn && !live
        target.setSkipSilence(trim)
        val result = target.setVoiceBoost(eff.boostOn)
        // Nothing here sets boostAvailable back to true, so one UNAVAILABLE hides boost for the
        // life of this controller.
        if (result == BoostResult.UNAVAILABLE) boostAvailable = false
        val boost =
            when (result) {
                BoostResult.ON -> "true"
                BoostResult.OFF -> "false"
                BoostResult.UNAVAILABLE -> "UNAVAILABLE"
                BoostResult.PENDING -> "PENDING"
            }
        // Without capabilities setAdvanced is not called, so the applier's advanced effects stay
        // unchanged.
        if (caps == null) {
            log("effects trimSilence=$trim voiceBoost=$boost live=$live")
            return
        }
        val evenSupported = caps.evenVolume
        val clearSupported = caps.clearVoice
        val monoSupported = caps.mono
        // For example, live playback with evenOn set and supported still yields even = false.
        val even = eff.evenOn && !live && evenSupported
        val clear = eff.clearOn && !live && clearSupported
        // Mono survives the live gate where the chain reports monoLive; otherwise
        // it is clamped like the other effects.
        val mono = eff.monoOn && monoSupported && (!live || caps.monoLive)
        target.setAdvanced(AdvancedSound(even, clear, mono))
        log(
            "effects trimSilence=$trim voiceBoost=$boost live=$live evenVolume=$even" +
                " clearVoice=$clear mono=$mono",
        )
    }
}
