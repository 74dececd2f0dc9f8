/*
 * A station submission: the draft the Create panel edits and keeps on disk, its field rules, the
 * remembered submitter, the suggestion taken from a directory station, and the submit request with
 * what its answer means.
 */
package com.talsatix.shared.create

import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import java.util.Locale
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** The draft's fields, in form order; [wire] is the field's JSON name. */
enum class SubmitField(val wire: String) {
    NAME("name"),
    STREAM("streamUrl"),
    WEBSITE("website"),
    COUNTRY("country"),
    REGION("region"),
    CITY("city"),
    FREQUENCY("frequency"),
    GENRE("genre"),
    LANGUAGE("language"),
    DESCRIPTION("description"),
    NOTES("notes"),
    SUBMITTER_NAME("submitterName"),
    SUBMITTER_EMAIL("submitterEmail"),
}

/** What is wrong with a field's value. */
enum class FieldProblem { REQUIRED, INVALID, UNKNOWN, TOO_LONG }

/**
 * A station submission in progress. [key] makes a resent submission the same one on the server; the
 * country is a picked [countryCode] (ISO 3166) with its shown [countryName].
 */
data class StationDraft(
    val key: String,
    val name: String = "",
    val streamUrl: String = "",
    val website: String = "",
    val countryCode: String = "",
    val countryName: String = "",
    val region: String = "",
    val city: String = "",
    val frequency: String = "",
    val genre: String = "",
    val language: String = "",
    val description: String = "",
    val notes: String = "",
    val submitterName: String = "",
    val submitterEmail: String = "",
) {
    /** The text of [field]; the country shows its name. */
    fun value(field: SubmitField): String = when (field) {
        SubmitField.NAME -> name
        SubmitField.STREAM -> streamUrl
        SubmitField.WEBSITE -> website
        SubmitField.COUNTRY -> countryName
        SubmitField.REGION -> region
        SubmitField.CITY -> city
        SubmitField.FREQUENCY -> frequency
        SubmitField.GENRE -> genre
        SubmitField.LANGUAGE -> language
        SubmitField.DESCRIPTION -> description
        SubmitField.NOTES -> notes
        SubmitField.SUBMITTER_NAME -> submitterName
        SubmitField.SUBMITTER_EMAIL -> submitterEmail
    }

    /** The draft with [field] set to [text]; typing a country clears the picked code. */
    fun with(field: SubmitField, text: String): StationDraft = when (field) {
        SubmitField.NAME -> copy(name = text)
        SubmitField.STREAM -> copy(streamUrl = text)
        SubmitField.WEBSITE -> copy(website = text)
        SubmitField.COUNTRY -> copy(countryName = text, countryCode = "")
        SubmitField.REGION -> copy(region = text)
        SubmitField.CITY -> copy(city = text)
        SubmitField.FREQUENCY -> copy(frequency = text)
        SubmitField.GENRE -> copy(genre = text)
        SubmitField.LANGUAGE -> copy(language = text)
        SubmitField.DESCRIPTION -> copy(description = text)
        SubmitField.NOTES -> copy(notes = text)
        SubmitField.SUBMITTER_NAME -> copy(submitterName = text)
        SubmitField.SUBMITTER_EMAIL -> copy(submitterEmail = text)
    }

    /** True when no station field holds text (the submitter's details don't count). */
    fun isBlank(): Boolean =
        SubmitField.entries.filter { it != SubmitField.SUBMITTER_NAME && it != SubmitField.SUBMITTER_EMAIL }
            .all { value(it).isBlank() } && countryCode.isBlank()
}

/** Who submitted last time, remembered for the next draft. */
data class Submitter(val name: String, val email: String)

/** The most characters [field] takes. */
fun submitLimit(field: SubmitField): Int = when (field) {
    SubmitField.NAME, SubmitField.COUNTRY, SubmitField.REGION, SubmitField.CITY,
    SubmitField.GENRE, SubmitField.SUBMITTER_NAME -> 100
    SubmitField.STREAM, SubmitField.WEBSITE -> 500
    SubmitField.FREQUENCY -> 20
    SubmitField.LANGUAGE -> 50
    SubmitField.DESCRIPTION, SubmitField.NOTES -> 1000
    SubmitField.SUBMITTER_EMAIL -> 254
}

private val REQUIRED = setOf(SubmitField.NAME, SubmitField.STREAM, SubmitField.COUNTRY, SubmitField.SUBMITTER_EMAIL)
private val URL = Regex("https?://[^\\s/?#]+\\.[^\\s/?#]+([/?#:]\\S*)?|https?://[^\\s/?#]+:[0-9]+(/\\S*)?", RegexOption.IGNORE_CASE)
private val EMAIL = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
private val COUNTRY_CODES: Set<String> = Locale.getISOCountries().toSet()

/**
 * The problem of [field] in [draft], or null: too long; name, stream, country and email are
 * required; the stream and a set website must be http(s) addresses, the email an address; the
 * country must be a picked ISO code (a typed name alone is UNKNOWN).
 */
fun fieldProblem(draft: StationDraft, field: SubmitField): FieldProblem? {
    val text = draft.value(field).trim()
    return when {
        text.length > submitLimit(field) -> FieldProblem.TOO_LONG
        field == SubmitField.COUNTRY && text.isEmpty() && draft.countryCode.isBlank() -> FieldProblem.REQUIRED
        field == SubmitField.COUNTRY && draft.countryCode.uppercase() !in COUNTRY_CODES -> FieldProblem.UNKNOWN
        field in REQUIRED && text.isEmpty() -> FieldProblem.REQUIRED
        (field == SubmitField.STREAM || field == SubmitField.WEBSITE) && text.isNotEmpty() && !URL.matches(text) ->
            FieldProblem.INVALID
        field == SubmitField.SUBMITTER_EMAIL && !EMAIL.matches(text) -> FieldProblem.INVALID
        else -> null
    }
}

/** Every field's problem, in form order; empty when the draft can be sent. */
fun validateDraft(draft: StationDraft): Map<SubmitField, FieldProblem> =
    SubmitField.entries.mapNotNull { f -> fieldProblem(draft, f)?.let { f to it } }.toMap()

/** The first required field, in form order, still left empty; null when none is. */
fun firstMissing(draft: StationDraft): SubmitField? =
    SubmitField.entries.firstOrNull { fieldProblem(draft, it) == FieldProblem.REQUIRED }

/** A fresh submission key: 32 hex digits. */
fun newSubmissionKey(random: Random): String =
    (1..32).joinToString("") { "0123456789abcdef"[random.nextInt(16)].toString() }

/**
 * [base] filled from directory station [rb]: its name, stream, first tag as genre, and its country
 * (picked when the name or code is a known country). Each value is cut to its field's limit.
 */
fun suggestDraft(rb: RbStation, base: StationDraft): StationDraft {
    val country = rb.country?.trim().orEmpty()
    val code = COUNTRY_CODES.firstOrNull {
        it.equals(country, ignoreCase = true) ||
            Locale("", it).getDisplayCountry(Locale.ENGLISH).equals(country, ignoreCase = true)
    }
    fun cut(field: SubmitField, text: String?) = text?.trim().orEmpty().take(submitLimit(field))
    return base.copy(
        name = cut(SubmitField.NAME, rb.name),
        streamUrl = cut(SubmitField.STREAM, rb.stream),
        genre = cut(SubmitField.GENRE, rb.tags?.split(',')?.firstOrNull()),
        countryCode = code.orEmpty(),
        countryName = cut(SubmitField.COUNTRY, code?.let { Locale("", it).getDisplayCountry(Locale.ENGLISH) } ?: country),
    )
}

/**
 * `POST /api/v2/stations/submissions`, sent without an account: the JSON body holds `key`, each
 * filled field by its wire name (trimmed) and `countryCode`.
 */
fun submissionRequest(draft: StationDraft): SyncRequest {
    val body = buildJsonObject {
        put("key", draft.key)
        SubmitField.entries.forEach { f -> draft.value(f).trim().takeIf { it.isNotEmpty() }?.let { put(f.wire, it) } }
        if (draft.countryCode.isNotBlank()) put("countryCode", draft.countryCode.uppercase())
    }
    return SyncRequest(null, "POST", "/api/v2/stations/submissions", null, null, false,
        body = body.toString(), contentType = "application/json")
}

/** What a submission came to. */
sealed interface SubmitOutcome {
    data object Sent : SubmitOutcome
    /** The server refused [field]; [duplicate] when the station is already listed or submitted. */
    data class Refused(val field: SubmitField, val duplicate: Boolean) : SubmitOutcome
    /** Too many submissions; [seconds] until the next, when known. */
    data class Limited(val seconds: Int?) : SubmitOutcome
    data object Paused : SubmitOutcome
    data object Offline : SubmitOutcome
    data object Rejected : SubmitOutcome
}

/**
 * Classifies a submission answer: 2xx Sent; 400/409/422 with `{"error": "CODE", "field": "<wire
 * name>"}` naming a field Refused (code `DUPLICATE` marks a duplicate); 429 Limited (`retryAfter`
 * seconds beside the code); 503 `PAUSED` Paused; no answer Offline; anything else Rejected.
 */
fun submissionOutcome(answer: SyncAnswer): SubmitOutcome {
    val http = answer as? SyncAnswer.Http ?: return SubmitOutcome.Offline
    val o = objectOf(http.body)
    val code = o?.text("error")
    return when (http.status) {
        in 200..299 -> SubmitOutcome.Sent
        400, 409, 422 -> {
            val field = o?.text("field")?.let { w -> SubmitField.entries.firstOrNull { it.wire == w } }
            if (field == null) SubmitOutcome.Rejected else SubmitOutcome.Refused(field, code == "DUPLICATE")
        }
        429 -> SubmitOutcome.Limited(o?.text("retryAfter")?.toIntOrNull())
        503 -> if (code == "PAUSED") SubmitOutcome.Paused else SubmitOutcome.Rejected
        else -> SubmitOutcome.Rejected
    }
}

/** The draft as stored JSON: `key`, `countryCode` and every field by its wire name. */
fun encodeDraft(draft: StationDraft): String = buildJsonObject {
    put("key", draft.key)
    put("countryCode", draft.countryCode)
    SubmitField.entries.forEach { put(it.wire, draft.value(it)) }
}.toString()

/** Reads a stored draft ([encodeDraft]'s JSON); null when it does not parse or has no key. */
fun decodeDraft(raw: String): StationDraft? {
    val o = objectOf(raw) ?: return null
    val key = o.text("key")?.takeIf { it.isNotBlank() } ?: return null
    var draft = StationDraft(key)
    SubmitField.entries.forEach { f -> o.text(f.wire)?.let { draft = draft.with(f, it) } }
    return draft.copy(countryCode = o.text("countryCode").orEmpty())
}

/** The submitter as stored JSON: `{"name", "email"}`. */
fun encodeSubmitter(who: Submitter): String = buildJsonObject {
    put("name", who.name)
    put("email", who.email)
}.toString()

/** Reads a stored submitter; null when it does not parse. */
fun decodeSubmitter(raw: String): Submitter? {
    val o = objectOf(raw) ?: return null
    return Submitter(o.text("name").orEmpty(), o.text("email").orEmpty())
}

private fun objectOf(body: String): JsonObject? =
    try {
        Json.parseToJsonElement(body) as? JsonObject
    } catch (_: Exception) {
        null
    }

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
