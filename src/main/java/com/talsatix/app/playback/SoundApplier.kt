package com.talsatix.app.playback

import com.talsatix.shared.player.AdvancedSound

/**
 * Live-audio control sink that applies the resolved sound effects to a player.
 */
interface SoundApplier {
    fun setSkipSilence(on: Boolean)

    /**
     * The result is returned so the controller can hide boost after UNAVAILABLE and log PENDING.
     */
    fun setVoiceBoost(on: Boolean): BoostResult

    /** Detected effect capabilities, or null when the sink cannot report them. */
    val advancedCaps: AdvancedCaps?
        get() = null

    /**
     * Apply the three advanced effects as resolved booleans in one call.
     * Does nothing by default, for sinks without the advanced chain.
     */
    fun setAdvanced(s: AdvancedSound) {}
}
