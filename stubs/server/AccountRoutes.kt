/*
 * Stands in for the server's account answers: the signed-in profile (field edits with their checks,
 * photo upload and removal), the preferences switches and email language, the signed-in devices and
 * their sign-out, taste beats and the tuned wave, the tune deck and mix preview, and station
 * submissions with their field problems. Computed from stubs/seed/account.json and catalog.json;
 * writes are kept in memory per account.
 */
package com.talsatix.stubs.server

import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The account area's routes. */
object AccountRoutes : StubRoutes {
    private val FIELDS = listOf("name", "username", "bio", "location", "website")
    private val USERNAME = Regex("[A-Za-z0-9_.]*")

    /** One account's state: its profile fields, photo, settings and email language. */
    private class Account(
        val profile: MutableMap<String, String?>,
        val settings: MutableMap<String, MutableMap<String, Boolean>>,
        var language: String?,
    ) {
        var usernameChangedAtMs: Long? = null
        var avatar: ByteArray? = null
        var avatarType = "image/jpeg"
        var avatarSeq = 0
        val revoked = mutableSetOf<String>()
        val beats = mutableListOf<JsonObject>()
        var wave: JsonObject? = null
    }

    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        val path = req.path
        return when {
            path.startsWith("/api/v2/user/") -> {
                val account = req.account ?: return error(401, "invalid_token")
                val a = accountOf(seed, account)
                synchronized(a) { user(req, seed, account, a, path.removePrefix("/api/v2/user/")) }
            }
            path.startsWith("/api/v2/taste/") -> {
                val account = req.account ?: return error(401, "invalid_token")
                val a = accountOf(seed, account)
                synchronized(a) { taste(req, seed, a, path.removePrefix("/api/v2/taste/")) }
            }
            path.startsWith("/media/avatars/") && req.method == "GET" -> uploadedAvatar(seed, path)
            path == "/api/tune/deck" && req.method == "GET" -> deck(seed, req.query)
            path == "/api/tune/preview" && req.method == "GET" -> preview(seed, req.query)
            path == "/api/v2/stations/submissions" && req.method == "POST" -> submit(seed, req)
            else -> null
        }
    }

    // ---- the signed-in account ----------------------------------------------------------------

    /** The profile of account [id] as it stands now (the seed's until edited). */
    fun profileOf(seed: Seed, id: String): Map<String, String?> = accountOf(seed, id).let { synchronized(it) { HashMap(it.profile) } }

    private fun accountOf(seed: Seed, id: String): Account = seed.state("account.$id") {
        val s = cfg(seed)
        Account(
            profile = s.obj("profile").mapValuesTo(LinkedHashMap()) { (_, v) -> (v as? JsonPrimitive)?.contentOrNull },
            settings = s.obj("settings").mapValuesTo(LinkedHashMap()) { (_, section) ->
                section.jsonObject.mapValuesTo(LinkedHashMap()) { (_, v) -> (v as JsonPrimitive).booleanOrNull ?: false }
            },
            language = s.text("email_language"),
        )
    }

    private fun user(req: StubRequest, seed: Seed, id: String, a: Account, rest: String): StubAnswer? {
        val s = cfg(seed)
        return when ("${req.method} $rest") {
            "GET profile" -> profile(a)
            "PATCH profile" -> editProfile(s, a, bodyOf(req) ?: return error(400, "INVALID"))
            "POST avatar" -> upload(s, id, a, req)
            "DELETE avatar" -> {
                a.avatar = null
                a.profile["avatarUrl"] = null
                profile(a)
            }
            "GET settings" -> StubAnswer.json(settingsJson(a))
            "GET email-language" -> StubAnswer.json(buildJsonObject { put("preferred", a.language) })
            "PUT email-language" -> {
                val body = bodyOf(req) ?: return error(400, "INVALID")
                val code = body["preferred"].let { if (it == null || it == JsonNull) null else (it as? JsonPrimitive)?.contentOrNull }
                if (code != null && code !in s.strings("email_languages")) return error(400, "INVALID")
                a.language = code
                StubAnswer.json(buildJsonObject { put("preferred", code) })
            }
            "GET devices" -> devices(seed, req, id, a)
            "POST devices/revoke-others" -> revoke(seed, req, id, a, null)
            else -> when {
                req.method == "PATCH" && rest.startsWith("settings/") -> {
                    val section = a.settings[rest.removePrefix("settings/")] ?: return error(404, "NOT_FOUND")
                    val body = bodyOf(req) ?: return error(400, "INVALID")
                    val values = body.mapValues { (_, v) -> (v as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull }
                    if (values.isEmpty() || values.any { (k, v) -> k !in section || v == null }) return error(400, "INVALID")
                    values.forEach { (k, v) -> section[k] = v!! }
                    StubAnswer.json(settingsJson(a))
                }
                req.method == "DELETE" && rest.startsWith("devices/") ->
                    revoke(seed, req, id, a, java.net.URLDecoder.decode(rest.removePrefix("devices/"), Charsets.UTF_8))
                else -> null
            }
        }
    }

    private fun profile(a: Account): StubAnswer = StubAnswer.json(buildJsonObject {
        put("authenticated", true)
        put("profile", JsonObject(a.profile.mapValues { (_, v) -> JsonPrimitive(v) }))
    })

    /** Applies the sent fields after the server's checks: limits, username rules, taken, reserved, cooldown, website. */
    private fun editProfile(s: JsonObject, a: Account, body: JsonObject): StubAnswer {
        val edits = body.mapValues { (_, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.content }
        if (edits.isEmpty() || edits.any { (k, v) -> k !in FIELDS || v == null }) return error(400, "INVALID")
        val limits = s.obj("limits")
        for ((field, value) in edits) {
            val max = (limits[field] as? JsonPrimitive)?.intOrNull ?: Int.MAX_VALUE
            if (value!!.codePointCount(0, value.length) > max || value.any { it.isISOControl() && it != '\n' }) {
                return error(422, "INVALID")
            }
        }
        val website = edits["website"]
        if (!website.isNullOrEmpty() && !Regex("https?://\\S+\\.\\S+").matches(website)) return error(422, "INVALID")
        val username = edits["username"]
        if (username != null && username != a.profile["username"]) {
            val min = (s["username_min"] as? JsonPrimitive)?.intOrNull ?: 1
            if (username.length < min || !USERNAME.matches(username)) return error(422, "INVALID")
            if (username.lowercase() in s.strings("reserved_usernames")) return error(422, "USERNAME_UNAVAILABLE")
            if (username.lowercase() in s.strings("taken_usernames")) return error(409, "USERNAME_TAKEN")
            val days = (s["username_cooldown_days"] as? JsonPrimitive)?.intOrNull ?: 0
            val next = a.usernameChangedAtMs?.plus(days * 86_400_000L)
            if (next != null && next > System.currentTimeMillis()) {
                return StubAnswer.json(buildJsonObject {
                    put("error", "USERNAME_COOLDOWN")
                    put("nextChangeAt", Instant.ofEpochMilli(next).toString())
                }, 429)
            }
            a.usernameChangedAtMs = System.currentTimeMillis()
        }
        edits.forEach { (k, v) -> a.profile[k] = v }
        return profile(a)
    }

    /** Takes the `multipart/form-data` file part as the new photo, within the seed's size and types. */
    private fun upload(s: JsonObject, id: String, a: Account, req: StubRequest): StubAnswer {
        val boundary = req.headers["content-type"]?.takeIf { it.startsWith("multipart/form-data") }
            ?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: return error(415, "UNSUPPORTED")
        val raw = String(req.body, Charsets.ISO_8859_1)
        val start = raw.indexOf("--$boundary\r\n")
        val headEnd = if (start < 0) -1 else raw.indexOf("\r\n\r\n", start)
        val end = if (headEnd < 0) -1 else raw.indexOf("\r\n--$boundary", headEnd + 4)
        if (end < 0 || "filename=" !in raw.substring(start, headEnd)) return error(400, "INVALID")
        val type = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(raw.substring(start, headEnd))?.groupValues?.get(1)?.trim()?.lowercase()
        val bytes = req.body.copyOfRange(headEnd + 4, end)
        val max = (s["avatar_max_bytes"] as? JsonPrimitive)?.intOrNull ?: Int.MAX_VALUE
        if (bytes.size > max) return error(413, "TOO_LARGE")
        val jpeg = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        val png = bytes.size > 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
        val ok = type in s.strings("avatar_types") && (if (type == "image/png") png else jpeg)
        if (!ok) return error(415, "UNSUPPORTED")
        a.avatar = bytes
        a.avatarType = type!!
        a.avatarSeq++
        a.profile["avatarUrl"] = "/media/avatars/$id-${a.avatarSeq}." + if (png) "png" else "jpg"
        return profile(a)
    }

    /** Serves an uploaded photo at the address the profile names; other avatar paths are not this area's. */
    private fun uploadedAvatar(seed: Seed, path: String): StubAnswer? {
        val name = path.removePrefix("/media/avatars/")
        val account = name.substringBeforeLast('-')
        val a = seed.state.get("account.$account") as? Account ?: return null
        synchronized(a) {
            if (a.profile["avatarUrl"] != path) return null
            return StubAnswer(200, a.avatar ?: return null, a.avatarType)
        }
    }

    private fun settingsJson(a: Account): JsonObject =
        JsonObject(a.settings.mapValues { (_, v) -> JsonObject(v.mapValues { (_, b) -> JsonPrimitive(b) }) })

    // ---- devices --------------------------------------------------------------------------------

    private class Device(val id: String, val name: String, val platform: String?, val createdAt: Long, val lastUsedAt: Long?, val token: String?)

    /** The seed's other devices (less those signed out) and every device the sign-in stand-in let in for this account. */
    private fun deviceList(seed: Seed, id: String, a: Account, current: String?): List<Device> {
        val names = seed.state("auth.devices") { ConcurrentHashMap<String, String>() }
        val seen = seed.state("account.deviceSeen") { ConcurrentHashMap<String, Long>() }
        val now = System.currentTimeMillis()
        val signedIn = seed.tokens.filterValues { it == id }.keys.map { token ->
            val created = seen.getOrPut(token) { now }
            Device("t-" + etagOf(token.toByteArray()).trim('"'), names[token] ?: "", "desktop", created,
                if (token == current) now else created, token)
        }
        val seeded = cfg(seed)["devices"]!!.jsonArray.map { it.jsonObject }.filter { it.text("id") !in a.revoked }.map { d ->
            Device(d.text("id")!!, d.text("name").orEmpty(), d.text("platform"), ms(d.text("createdAt")) ?: 0L, ms(d.text("lastUsedAt")), null)
        }
        return signedIn + seeded
    }

    private fun tokenOf(req: StubRequest): String? = req.headers["authorization"]?.substringAfter(' ')?.trim()

    /** When the asking device may sign others out, or null when it already may. */
    private fun waitUntil(seed: Seed, me: Device?): Long? {
        val hours = (cfg(seed)["revoke_wait_hours"] as? JsonPrimitive)?.intOrNull ?: 0
        return me?.createdAt?.plus(hours * 3_600_000L)?.takeIf { it > System.currentTimeMillis() }
    }

    private fun devices(seed: Seed, req: StubRequest, id: String, a: Account): StubAnswer {
        val current = tokenOf(req)
        val list = deviceList(seed, id, a, current)
        val me = list.firstOrNull { it.token == current }
        return StubAnswer.json(buildJsonObject {
            put("devices", JsonArray(list.map { d ->
                buildJsonObject {
                    put("id", d.id)
                    put("name", d.name)
                    put("platform", d.platform)
                    put("createdAt", Instant.ofEpochMilli(d.createdAt).toString())
                    put("lastUsedAt", d.lastUsedAt?.let { Instant.ofEpochMilli(it).toString() })
                    put("current", d.token != null && d.token == current)
                }
            }))
            put("revokeOthersAt", waitUntil(seed, me)?.let { Instant.ofEpochMilli(it).toString() })
        })
    }

    /** Signs out device [target], or every other device when null; the asking device must not be too new. */
    private fun revoke(seed: Seed, req: StubRequest, id: String, a: Account, target: String?): StubAnswer {
        val current = tokenOf(req)
        val list = deviceList(seed, id, a, current)
        val me = list.firstOrNull { it.token == current }
        if (target != null && target == me?.id) return error(409, "IS_CURRENT")
        val chosen = if (target == null) list.filter { it !== me } else listOf(list.firstOrNull { it.id == target } ?: return error(404, "NOT_FOUND"))
        waitUntil(seed, me)?.let { at ->
            return StubAnswer.json(buildJsonObject {
                put("error", "DEVICE_TOO_NEW")
                put("availableAt", Instant.ofEpochMilli(at).toString())
            }, 403)
        }
        val names = seed.state("auth.devices") { ConcurrentHashMap<String, String>() }
        for (d in chosen) {
            if (d.token != null) {
                seed.tokens.remove(d.token)
                names.remove(d.token)
            } else {
                a.revoked += d.id
            }
        }
        return StubAnswer.json(buildJsonObject { put("revoked", chosen.size) })
    }

    // ---- taste ------------------------------------------------------------------------------------

    private fun taste(req: StubRequest, seed: Seed, a: Account, rest: String): StubAnswer? {
        val body = bodyOf(req)
        return when ("${req.method} $rest") {
            "POST beats" -> {
                body ?: return error(400, "INVALID")
                val kind = body.text("kind")
                if (body.text("sid").isNullOrEmpty() || (kind != "like" && kind != "nope")) return error(400, "INVALID")
                if (body.text("stationId") !in stations(seed).map { it.text("id") }) return error(422, "UNKNOWN_STATION")
                a.beats += body
                StubAnswer.json(buildJsonObject { put("beats", a.beats.size) }, 202)
            }
            "PUT wave" -> {
                body ?: return error(400, "INVALID")
                if (body.text("id") !in cfg(seed).obj("waves").keys) return error(422, "UNKNOWN_WAVE")
                val known = catalog(seed)["artists"]!!.jsonArray.map { it.jsonObject.text("slug") }
                val artists = (body["artists"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull }
                    ?: return error(400, "INVALID")
                if (artists.any { it !in known }) return error(422, "UNKNOWN_ARTIST")
                a.wave = body
                StubAnswer.json(body)
            }
            else -> null
        }
    }

    // ---- tune ---------------------------------------------------------------------------------------

    /**
     * The deck of `wave`: voices offers topics; roots without `country` asks for one; otherwise the
     * artists leaning to the wave's genres (all on a wave without genres), paired by rank (song count)
     * for the duel, and their first songs.
     */
    private fun deck(seed: Seed, q: Map<String, String>): StubAnswer {
        val s = cfg(seed)
        val wave = q["wave"] ?: return StubAnswer.status(400)
        val genres = s.obj("waves")[wave]?.jsonArray?.map { (it as JsonPrimitive).content } ?: return StubAnswer.status(400)
        val codes = catalog(seed)["countries"]!!.jsonArray.map { it.jsonObject.text("code")!! }
        val country = q["country"]?.let { if (it == "auto") s.text("home_country") else it.uppercase() }
        if (country != null && country !in codes) return StubAnswer.status(400)
        val needsCountry = wave == "roots" && country == null
        val artists = if (wave == "voices" || needsCountry) emptyList() else artistsOf(seed, genres)
        val ranked = artists.sortedByDescending { it["songs"]!!.jsonArray.size }
        fun side(artist: JsonObject) = buildJsonObject {
            put("key", artist.text("slug"))
            put("name", artist.text("name"))
            put("image", artist.text("image"))
            put("rank", ranked.indexOf(artist) + 1)
        }
        return StubAnswer.json(buildJsonObject {
            put("wave", wave)
            put("country", country)
            put("needsCountry", needsCountry)
            put("countries", JsonArray(if (wave == "roots") codes.map(::JsonPrimitive) else emptyList()))
            put("topics", if (wave == "voices") s["topics"]!! else JsonArray(emptyList()))
            put("artists", JsonArray(artists.map { a ->
                buildJsonObject { put("key", a.text("slug")); put("name", a.text("name")); put("image", a.text("image")) }
            }))
            put("pairs", JsonArray(ranked.chunked(2).filter { it.size == 2 }.map { (x, y) ->
                buildJsonObject { put("a", side(x)); put("b", side(y)) }
            }))
            put("songs", JsonArray(artists.flatMap { a ->
                a["songs"]!!.jsonArray.take(1).map { song ->
                    buildJsonObject {
                        put("key", song.jsonObject.text("id"))
                        put("title", song.jsonObject.text("title"))
                        put("artist", a.text("name"))
                        put("artistKey", a.text("slug"))
                    }
                }
            }))
        })
    }

    /**
     * The mix for the picks: stations in the picked artists' genres first (same music), then the
     * wave's genres (trending), then the rest (novel); voices keeps news stations, roots the
     * country's stations. At most `preview_size` cards.
     */
    private fun preview(seed: Seed, q: Map<String, String>): StubAnswer {
        val s = cfg(seed)
        val wave = q["wave"] ?: return StubAnswer.status(400)
        val waveGenres = s.obj("waves")[wave]?.jsonArray?.map { (it as JsonPrimitive).content } ?: return StubAnswer.status(400)
        val picked = q["artists"]?.split(',')?.filter { it.isNotBlank() }.orEmpty()
        val pickedGenres = catalog(seed)["artists"]!!.jsonArray.map { it.jsonObject }
            .filter { it.text("slug") in picked }.flatMap { a -> a["genres"]!!.jsonArray.map { (it as JsonPrimitive).content } }.toSet()
        val country = q["country"]?.let { if (it == "auto") s.text("home_country") else it }?.lowercase()
        val cards = stations(seed)
            .filter { st -> wave != "voices" || st.text("genre").equals("news", true) }
            .filter { st -> wave != "roots" || country == null || st.text("country") == country }
            .map { st ->
                val genre = st.text("genre")?.lowercase()
                val reason = when {
                    genre in pickedGenres -> "same_music"
                    wave == "voices" && q["topics"] != null -> "taste"
                    genre in waveGenres -> "trending"
                    wave == "roots" -> "rising"
                    else -> "novel"
                }
                reason to st
            }
            .sortedBy { (reason, _) -> listOf("same_music", "taste", "trending", "rising", "novel").indexOf(reason) }
            .take((s["preview_size"] as? JsonPrimitive)?.intOrNull ?: 8)
        return StubAnswer.json(buildJsonObject {
            put("cards", JsonArray(cards.map { (reason, st) -> buildJsonObject { put("station", st); put("reason", reason) } }))
        })
    }

    private fun artistsOf(seed: Seed, genres: List<String>): List<JsonObject> =
        catalog(seed)["artists"]!!.jsonArray.map { it.jsonObject }
            .filter { a -> genres.isEmpty() || a["genres"]!!.jsonArray.any { (it as JsonPrimitive).content in genres } }

    // ---- station submissions ------------------------------------------------------------------------

    private class Submissions {
        val byKey = LinkedHashMap<String, String>()
        val times = ArrayList<Long>()
    }

    /**
     * A station submission (no account): the same key again is accepted once more; field problems are
     * 422 with the field; a stream already listed or submitted is a 409 duplicate; paused and the
     * hourly limit come from the seed.
     */
    private fun submit(seed: Seed, req: StubRequest): StubAnswer {
        val s = cfg(seed)
        val body = bodyOf(req) ?: return error(400, "INVALID")
        val key = body.text("key")?.takeIf { it.isNotBlank() } ?: return error(400, "INVALID")
        val subs = seed.state("account.submissions") { Submissions() }
        synchronized(subs) {
            if (key in subs.byKey) return StubAnswer.json(buildJsonObject { put("key", key) }, 201)
            if ((s["submissions_paused"] as? JsonPrimitive)?.booleanOrNull == true) return error(503, "PAUSED")
            val stream = body.text("streamUrl")?.trim().orEmpty()
            fun problem(code: String, field: String, status: Int = 422) = StubAnswer.json(buildJsonObject {
                put("error", code)
                put("field", field)
            }, status)
            when {
                body.text("name").isNullOrBlank() -> return problem("REQUIRED", "name")
                stream.isEmpty() -> return problem("REQUIRED", "streamUrl")
                !Regex("https?://\\S+", RegexOption.IGNORE_CASE).matches(stream) -> return problem("INVALID", "streamUrl")
                body.text("countryCode")?.uppercase() !in Locale.getISOCountries() -> return problem("UNKNOWN", "country")
                !Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(body.text("submitterEmail").orEmpty()) ->
                    return problem("INVALID", "submitterEmail")
            }
            val path = stream.substringAfter("://").substringAfter('/', "")
            val listed = stations(seed).any { st -> st.text("stream")?.trimStart('/') == path && path.isNotEmpty() }
            if (listed || stream in subs.byKey.values) return problem("DUPLICATE", "streamUrl", 409)
            val now = System.currentTimeMillis()
            subs.times.removeAll { it < now - 3_600_000L }
            val limit = (s["submissions_per_hour"] as? JsonPrimitive)?.intOrNull ?: Int.MAX_VALUE
            if (subs.times.size >= limit) {
                return StubAnswer.json(buildJsonObject {
                    put("error", "RATE_LIMITED")
                    put("retryAfter", ((subs.times.first() + 3_600_000L - now) / 1000L).coerceAtLeast(1L))
                }, 429)
            }
            subs.times += now
            subs.byKey[key] = stream
            return StubAnswer.json(buildJsonObject { put("key", key) }, 201)
        }
    }

    // ---- helpers ---------------------------------------------------------------------------------------

    private fun cfg(seed: Seed): JsonObject = seed.json("account").jsonObject
    private fun catalog(seed: Seed): JsonObject = seed.json("catalog").jsonObject
    private fun stations(seed: Seed): List<JsonObject> = catalog(seed)["stations"]!!.jsonArray.map { it.jsonObject }

    private fun bodyOf(req: StubRequest): JsonObject? =
        runCatching { Json.parseToJsonElement(req.text) as? JsonObject }.getOrNull()

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
    private fun JsonObject.strings(key: String): List<String> =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.lowercase() }.orEmpty()

    private fun ms(iso: String?): Long? = iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    private fun error(status: Int, code: String) = StubAnswer.json(buildJsonObject { put("error", code) }, status)
}
