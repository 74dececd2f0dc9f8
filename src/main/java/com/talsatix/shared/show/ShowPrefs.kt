/*
 * A listener's settings for one show: what happens to its new episodes, intro and end skips,
 * speed and sound switches; their stored JSON form and the rules that apply them.
 */
package com.talsatix.shared.show

import com.talsatix.shared.player.SoundPrefs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** Where a show's new episodes go: nowhere, to the top of the queue, or only into the library. */
enum class NewEpisodes { OFF, TOP, LIBRARY }

/** Intro skip choices, in seconds (0 = off). */
val SKIP_INTRO_CHOICES: List<Int> = listOf(0, 5, 10, 15, 20, 30, 45, 60, 90, 120)

/** End skip choices, in seconds (0 = off). */
val SKIP_END_CHOICES: List<Int> = listOf(0, 5, 10, 15, 20, 30, 45, 60, 90, 120)

/**
 * One show's settings. [speed] null follows the player's speed; a null sound switch follows the
 * app-wide setting.
 */
data class ShowPrefs(
    val newEpisodes: NewEpisodes = NewEpisodes.LIBRARY,
    val skipIntroS: Int = 0,
    val skipEndS: Int = 0,
    val speed: Float? = null,
    val trimSilence: Boolean? = null,
    val voiceBoost: Boolean? = null,
    val evenVolume: Boolean? = null,
    val clearVoice: Boolean? = null,
)

/** The setting key of a show's prefs: "show.prefs.<id>". */
fun showPrefsKey(podcastId: String): String = "show.prefs.$podcastId"

/** The stored text of [prefs]: `{"new","intro","end","speed"?,"trim"?,"boost"?,"even"?,"clear"?}`. */
fun encodeShowPrefs(prefs: ShowPrefs): String = buildJsonObject {
    put("new", prefs.newEpisodes.name)
    put("intro", prefs.skipIntroS)
    put("end", prefs.skipEndS)
    prefs.speed?.let { put("speed", it) }
    prefs.trimSilence?.let { put("trim", it) }
    prefs.voiceBoost?.let { put("boost", it) }
    prefs.evenVolume?.let { put("even", it) }
    prefs.clearVoice?.let { put("clear", it) }
}.toString()

/** Reads [encodeShowPrefs]' text; null, blank or unparsable text gives the defaults. */
fun decodeShowPrefs(text: String?): ShowPrefs {
    if (text.isNullOrBlank()) return ShowPrefs()
    val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return ShowPrefs()
    fun p(k: String) = o[k] as? JsonPrimitive
    return ShowPrefs(
        newEpisodes = NewEpisodes.entries.firstOrNull { it.name == p("new")?.contentOrNull } ?: NewEpisodes.LIBRARY,
        skipIntroS = p("intro")?.intOrNull?.coerceAtLeast(0) ?: 0,
        skipEndS = p("end")?.intOrNull?.coerceAtLeast(0) ?: 0,
        speed = p("speed")?.floatOrNull,
        trimSilence = p("trim")?.booleanOrNull,
        voiceBoost = p("boost")?.booleanOrNull,
        evenVolume = p("even")?.booleanOrNull,
        clearVoice = p("clear")?.booleanOrNull,
    )
}

/**
 * Where an episode starts after the intro skip: a start inside the intro moves to its end,
 * unless that is at or past [durationMs]; a later start stays.
 */
fun introStartMs(prefs: ShowPrefs, startMs: Long, durationMs: Long?): Long {
    val intro = prefs.skipIntroS * 1000L
    if (intro <= 0 || startMs >= intro) return startMs
    if (durationMs != null && intro >= durationMs) return startMs
    return intro
}

/** Where the end skip ends an episode of [durationMs]; null when off or longer than the episode. */
fun endAtMs(prefs: ShowPrefs, durationMs: Long): Long? {
    val end = prefs.skipEndS * 1000L
    if (end <= 0 || end >= durationMs) return null
    return durationMs - end
}

/**
 * The show's sound override; null when the show sets no switch, so the app-wide one applies.
 * A switch the show leaves unset is off in the override; mono is never per show.
 */
fun showSoundOf(prefs: ShowPrefs): SoundPrefs? {
    if (prefs.trimSilence == null && prefs.voiceBoost == null && prefs.evenVolume == null && prefs.clearVoice == null) return null
    return SoundPrefs(
        trimOn = prefs.trimSilence ?: false,
        boostOn = prefs.voiceBoost ?: false,
        evenOn = prefs.evenVolume ?: false,
        clearOn = prefs.clearVoice ?: false,
        monoOn = false,
    )
}
