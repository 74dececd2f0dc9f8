package com.talsatix.app.playback

/** The advanced sound toggles available; trim silence and mono on live default to on. */
data class AdvancedCaps(
    val evenVolume: Boolean,
    val clearVoice: Boolean,
    val mono: Boolean,
    val trimSilence: Boolean = true,
    val monoLive: Boolean = true,
)
