/*
 * The sound switches (trim silence, voice boost, even volume, clear voice, mono): their app-wide
 * and per-show values, the stored flag form, and which values are in force.
 */
package com.talsatix.shared.player

/** One set of sound switches. */
data class SoundPrefs(
    val trimOn: Boolean,
    val boostOn: Boolean,
    val evenOn: Boolean,
    val clearOn: Boolean,
    val monoOn: Boolean,
)

/** The advanced effects as the output applies them. */
data class AdvancedSound(val evenVolume: Boolean, val clearVoice: Boolean, val mono: Boolean)

/**
 * The switches in force: the app-wide [global] ones, with a [show]'s override for trim, boost,
 * even volume and clear voice when it has one. Mono is never set per show.
 */
fun effectiveSound(global: SoundPrefs, show: SoundPrefs?): SoundPrefs =
    show?.copy(monoOn = global.monoOn) ?: global

/** The stored form of a switch: "1" on, "0" off. */
fun formatSoundFlag(on: Boolean): String = if (on) "1" else "0"

/** A stored switch: "1" or "true" is on; anything else, or nothing, is off. */
fun parseSoundFlag(value: String?): Boolean =
    when (value?.trim()?.lowercase()) {
        "1", "true" -> true
        else -> false
    }
