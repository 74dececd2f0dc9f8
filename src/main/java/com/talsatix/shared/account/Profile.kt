/*
 * The signed-in profile: its editable fields and their rules, the edit draft and its save request,
 * the profile read and photo removal requests, and the avatar URL resolution.
 */
package com.talsatix.shared.account

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The profile fields the account screen edits; [wire] is the field's JSON name. */
enum class ProfileField(val wire: String) {
    NAME("name"),
    USERNAME("username"),
    BIO("bio"),
    LOCATION("location"),
    WEBSITE("website"),
}

/** Why a field's draft value can't be saved. */
enum class FieldProblem { TOO_LONG, TOO_SHORT, BAD_CHARS, BAD_URL, CONTROL }

/** The account's public profile as the server holds it; [avatarUrl] may be relative. */
data class Profile(
    val name: String?,
    val username: String?,
    val bio: String?,
    val location: String?,
    val website: String?,
    val avatarUrl: String?,
) {
    /** The stored value of [field]; "" when unset. */
    fun value(field: ProfileField): String = when (field) {
        ProfileField.NAME -> name
        ProfileField.USERNAME -> username
        ProfileField.BIO -> bio
        ProfileField.LOCATION -> location
        ProfileField.WEBSITE -> website
    }.orEmpty()
}

/** Reads profile answers. */
object ProfileWire {
    /**
     * Whether [body] carries the authenticated marker (`"authenticated": true`), i.e. it describes
     * the account the token belongs to rather than a public view.
     */
    fun authenticated(body: String): Boolean =
        jsonObjectOf(body)?.text("authenticated") == "true"

    /**
     * The profile in `{"profile": {"name", "username", "bio", "location", "website", "avatarUrl"}}`;
     * null when the body does not parse or has no profile object.
     */
    fun parse(body: String): Profile? {
        val p = jsonObjectOf(body)?.get("profile") as? JsonObject ?: return null
        return Profile(
            name = p.text("name"),
            username = p.text("username"),
            bio = p.text("bio"),
            location = p.text("location"),
            website = p.text("website"),
            avatarUrl = p.text("avatarUrl"),
        )
    }
}

/** The limits and checks the server applies to each profile field. */
object ProfileRules {
    private const val USERNAME_MIN = 3
    private val USERNAME_CHARS = Regex("[A-Za-z0-9_.]*")
    private val WEBSITE = Regex("https?://[^\\s/?#]+\\.[^\\s/?#]+([/?#]\\S*)?", RegexOption.IGNORE_CASE)

    /** The most characters [field] holds. */
    fun limit(field: ProfileField): Int = when (field) {
        ProfileField.NAME -> 50
        ProfileField.USERNAME -> 30
        ProfileField.BIO -> 160
        ProfileField.LOCATION -> 50
        ProfileField.WEBSITE -> 100
    }

    /** The length of [text] in characters, a surrogate pair counting as one. */
    fun length(text: String): Int = text.codePointCount(0, text.length)

    /**
     * The first problem of [text] as [field]'s value, or null when it can be saved. Control
     * characters are refused everywhere (the bio keeps its line breaks); a username needs 3 to 30
     * letters, digits, `_` or `.`; a website, when set, is an http(s) address with a dotted host.
     */
    fun problem(field: ProfileField, text: String): FieldProblem? {
        val controls = text.any { it.isISOControl() && !(field == ProfileField.BIO && it == '\n') }
        return when {
            controls -> FieldProblem.CONTROL
            length(text) > limit(field) -> FieldProblem.TOO_LONG
            field == ProfileField.USERNAME && length(text) < USERNAME_MIN -> FieldProblem.TOO_SHORT
            field == ProfileField.USERNAME && !USERNAME_CHARS.matches(text) -> FieldProblem.BAD_CHARS
            field == ProfileField.WEBSITE && text.isNotEmpty() && !WEBSITE.matches(text) -> FieldProblem.BAD_URL
            else -> null
        }
    }
}

/** An edit of [profile]: the typed [edits] over its stored values. Immutable; [with] makes the next. */
class ProfileDraft(
    val profile: Profile,
    val edits: Map<ProfileField, String> = emptyMap(),
) {
    /** The shown value of [field]: the typed one, else the stored one. */
    fun value(field: ProfileField): String = edits[field] ?: profile.value(field)

    fun with(field: ProfileField, text: String): ProfileDraft = ProfileDraft(profile, edits + (field to text))

    /** The edits that differ from the stored profile. */
    fun changed(): Map<ProfileField, String> = edits.filter { (f, v) -> v != profile.value(f) }

    /** The rules problem of [field]'s shown value, or null. */
    fun problem(field: ProfileField): FieldProblem? = ProfileRules.problem(field, value(field))

    /** True when something changed and every changed field passes the rules. */
    fun canSave(): Boolean {
        val changed = changed()
        return changed.isNotEmpty() && changed.keys.all { problem(it) == null }
    }

    /**
     * `PATCH /api/v2/user/profile` for [who] with the changed fields as a JSON object
     * (`{"username": "new"}`); null when nothing can be saved.
     */
    fun request(who: AccountId): SyncRequest? {
        if (!canSave()) return null
        val body = buildJsonObject { changed().forEach { (f, v) -> put(f.wire, v) } }
        return SyncRequest(who, "PATCH", "/api/v2/user/profile", null, null, true,
            body = body.toString(), contentType = "application/json")
    }
}

/** `GET /api/v2/user/profile` for [who], no parameters. */
fun profileReadRequest(who: AccountId): SyncRequest =
    SyncRequest(who, "GET", "/api/v2/user/profile", null, null, true)

/** `DELETE /api/v2/user/avatar` for [who], no parameters: removes the profile photo. */
fun avatarRemoveRequest(who: AccountId): SyncRequest =
    SyncRequest(who, "DELETE", "/api/v2/user/avatar", null, null, true)

/**
 * The avatar address to load: a full http(s) URL is kept, a scheme-relative one gets https, and a
 * path is joined onto [apiBase]; null for a missing or blank [raw].
 */
fun resolveAvatar(raw: String?, apiBase: String): String? {
    val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return when {
        value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true) -> value
        value.startsWith("//") -> "https:$value"
        else -> apiBase.trimEnd('/') + "/" + value.trimStart('/')
    }
}
