package com.talsatix.app.player

/** Which sound sections the sound sheet renders. */
internal data class SoundSections(
    val speed: Boolean,
    val trimSilence: Boolean,
    val voiceBoost: Boolean,
    val evenVolume: Boolean = false,
    val clearVoice: Boolean = false,
    val mono: Boolean = false,
)
