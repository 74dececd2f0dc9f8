/*
 * The account preferences: the switches the preferences screen shows, the email language, their
 * requests and parsers, and the screen's model with its optimistic writes.
 */
package com.talsatix.shared.account

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The screen's groups of switches, in screen order. */
enum class SettingsGroup { PROFILE, CARDS, ALERTS }

/** The server's settings sections; [wire] names the section in the JSON and in the write path. */
enum class SettingSection(val wire: String) {
    PRIVACY("privacy"),
    PROFILE("profile"),
    NOTIFICATIONS("notifications"),
}

/** One switch: its [key] inside [section], and the screen [group] it shows in. */
data class SettingDef(val key: String, val section: SettingSection, val group: SettingsGroup)

/** Every switch the preferences screen shows, in screen order within each group. */
val SETTING_DEFS: List<SettingDef> = listOf(
    SettingDef("profilePublic", SettingSection.PRIVACY, SettingsGroup.PROFILE),
    SettingDef("searchIndexed", SettingSection.PRIVACY, SettingsGroup.PROFILE),
    SettingDef("allowFollows", SettingSection.PRIVACY, SettingsGroup.PROFILE),
    SettingDef("showFollows", SettingSection.PRIVACY, SettingsGroup.PROFILE),
    SettingDef("showAbout", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("showPosts", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("showListeningHistory", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("showPlaylistsPublic", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("showPodcasts", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("showAudiobooks", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("showStats", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("showBadges", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("showHeatmap", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("showActivity", SettingSection.PROFILE, SettingsGroup.CARDS),
    SettingDef("communityInvitations", SettingSection.NOTIFICATIONS, SettingsGroup.ALERTS),
    SettingDef("stationLiveAlerts", SettingSection.NOTIFICATIONS, SettingsGroup.ALERTS),
)

/** The languages the account's emails can be written in (language codes). */
val EMAIL_LANGUAGES: List<String> = listOf("de", "en", "es", "fr", "it", "nl", "pl", "pt")

/** The email language: [preferred] code, or null to follow the site's language. */
data class EmailLanguage(val preferred: String?)

/** The preferences screen's phase. */
enum class PrefsPhase { LOADING, READY, ERROR, OFFLINE, UNAVAILABLE }

/**
 * The preferences screen's model: the switch [values] by key, the email [language], and the writes
 * still waiting for the server ([pending] keys, [languagePending]).
 */
data class PrefsModel(
    val phase: PrefsPhase = PrefsPhase.LOADING,
    val values: Map<String, Boolean> = emptyMap(),
    val language: EmailLanguage? = null,
    val pending: Set<String> = emptySet(),
    val languagePending: Boolean = false,
) {
    /** A read started: a screen already READY keeps its values showing. */
    fun loading(): PrefsModel = if (phase == PrefsPhase.READY) this else copy(phase = PrefsPhase.LOADING)

    fun failed(offline: Boolean): PrefsModel = copy(phase = if (offline) PrefsPhase.OFFLINE else PrefsPhase.ERROR)

    fun unavailable(): PrefsModel = copy(phase = PrefsPhase.UNAVAILABLE)

    /** The read answered: fresh values and language, no writes pending. */
    fun loaded(values: Map<String, Boolean>, language: EmailLanguage?): PrefsModel =
        PrefsModel(PrefsPhase.READY, values, language)

    fun isPending(key: String): Boolean = key in pending

    /** The shown state of [def]; off when the server sent none. */
    fun value(def: SettingDef): Boolean = values[def.key] ?: false

    /** [key] shows [value] while its write is in flight. */
    fun toggled(key: String, value: Boolean): PrefsModel = copy(values = values + (key to value), pending = pending + key)

    /** The write of [key] was accepted. */
    fun settled(key: String): PrefsModel = copy(pending = pending - key)

    /** The write of [key] was refused: [previous] shows again. */
    fun rolledBack(key: String, previous: Boolean): PrefsModel =
        copy(values = values + (key to previous), pending = pending - key)

    /** [code] (null: follow the site) shows while its write is in flight. */
    fun languageChosen(code: String?): PrefsModel = copy(language = EmailLanguage(code), languagePending = true)

    /** The language write was accepted; [stored] is what the server answered, when it said. */
    fun languageSettled(stored: EmailLanguage?): PrefsModel =
        copy(language = stored ?: language, languagePending = false)

    fun languageRolledBack(previous: EmailLanguage): PrefsModel = copy(language = previous, languagePending = false)
}

/** `GET /api/v2/user/settings` for [who], no parameters. */
fun settingsRequest(who: AccountId): SyncRequest =
    SyncRequest(who, "GET", "/api/v2/user/settings", null, null, true)

/**
 * `PATCH /api/v2/user/settings/{section}` for [who], where section is [def]'s section wire name; the
 * body sets the one switch: `{"<key>": value}`.
 */
fun settingWriteRequest(who: AccountId, def: SettingDef, value: Boolean): SyncRequest =
    SyncRequest(who, "PATCH", "/api/v2/user/settings/${def.section.wire}", null, null, true,
        body = buildJsonObject { put(def.key, value) }.toString(), contentType = "application/json")

/** `GET /api/v2/user/email-language` for [who], no parameters. */
fun languageRequest(who: AccountId): SyncRequest =
    SyncRequest(who, "GET", "/api/v2/user/email-language", null, null, true)

/** `PUT /api/v2/user/email-language` for [who] with body `{"preferred": code}` (null: follow the site). */
fun languageWriteRequest(who: AccountId, code: String?): SyncRequest =
    SyncRequest(who, "PUT", "/api/v2/user/email-language", null, null, true,
        body = buildJsonObject { put("preferred", code) }.toString(), contentType = "application/json")

/**
 * The switches in `{"privacy": {"profilePublic": true, ...}, "profile": {...}, "notifications": {...}}`,
 * flattened to key -> value (only boolean values count); null when the body is not a JSON object.
 */
fun parseSettings(body: String): Map<String, Boolean>? {
    val o = jsonObjectOf(body) ?: return null
    val out = LinkedHashMap<String, Boolean>()
    for (section in o.values) {
        if (section !is JsonObject) continue
        for ((key, v) in section) (v as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull?.let { out[key] = it }
    }
    return out
}

/**
 * The language in `{"preferred": "de"}` (`null` or absent: follow the site); null when the body is
 * not a JSON object or the code is not a string.
 */
fun parseLanguage(body: String): EmailLanguage? {
    val o = jsonObjectOf(body) ?: return null
    return when (val p = o["preferred"]) {
        null, JsonNull -> EmailLanguage(null)
        is JsonPrimitive -> if (p.isString) EmailLanguage(p.content.takeIf { it.isNotBlank() }) else null
        else -> null
    }
}
