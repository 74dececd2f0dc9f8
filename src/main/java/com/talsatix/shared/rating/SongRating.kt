/*
 * Song thumbs: the song a rating is about, the listener's own rating, the artist+title -> slug
 * lookups, and the rating service's requests, bodies and outcomes.
 */
package com.talsatix.shared.rating

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** A song to rate: its catalog [slug] when known, else the [artist] and [title] to resolve. */
data class SongRef(val slug: String?, val artist: String?, val title: String?)

/** The listener's rating of a song: +1 or -1, and when the server recorded it. */
data class MyRating(val score: Int, val ratedAt: String)

/** Which thumb is on. */
enum class ThumbState {
    UP, DOWN, NONE;

    /** The score this thumb writes; null clears the rating. */
    fun toScore(): Int? = when (this) {
        UP -> 1
        DOWN -> -1
        NONE -> null
    }

    companion object {
        /** The thumb of a score: positive is UP, negative DOWN, zero or none NONE. */
        fun fromScore(score: Int?): ThumbState = when {
            score == null || score == 0 -> NONE
            score > 0 -> UP
            else -> DOWN
        }
    }
}

/** What is known about an artist+title key. */
sealed class SongKnown {
    /** It resolved to this song slug. */
    data class Slug(val value: String) : SongKnown()

    /** The catalog does not know the song. */
    data object Unknown : SongKnown()
}

/** The artist+title lookups answered so far, kept for the program's run. */
class SongKeys {
    private val known = HashMap<String, SongKnown>()

    /** What the key resolved to; null when it was never asked. */
    fun get(key: String): SongKnown? = known[key]

    /** Keeps what [key] resolved to. */
    fun put(key: String, value: SongKnown) {
        known[key] = value
    }

    companion object {
        /** The trimmed artist and title; null when either is missing or blank. */
        fun pair(artist: String?, title: String?): Pair<String, String>? {
            val a = artist?.trim().orEmpty()
            val t = title?.trim().orEmpty()
            return if (a.isEmpty() || t.isEmpty()) null else a to t
        }

        /** The lookup key of an artist and title: both trimmed, lower case, whitespace collapsed. */
        fun keyOf(artist: String?, title: String?): String? = pair(artist, title)?.let { (a, t) ->
            fun norm(s: String) = s.lowercase().replace(Regex("\\s+"), " ")
            norm(a) + "\u0000" + norm(t)
        }
    }
}

/** A resolve answer: the song's slug, or that the catalog does not know it. */
sealed class ResolveRead {
    data class Found(val slug: String) : ResolveRead()

    data object Unknown : ResolveRead()
}

/** How a rating request ended. */
sealed class RatingOutcome {
    /** Written; [rating] is the server's copy when it sent one. */
    data class Done(val rating: MyRating?) : RatingOutcome()

    /** The rating changed elsewhere; [current] is the server's copy. */
    data class Conflict(val current: MyRating?) : RatingOutcome()

    /** Ratings are not open to this account (403). */
    data object NotAvailable : RatingOutcome()

    /** No such song (404). */
    data object NotFound : RatingOutcome()

    /** The token was refused (401). */
    data object SignedOut : RatingOutcome()

    /** Too many writes (429); [retryAfterS] from the body when given. */
    data class Limited(val retryAfterS: Int?) : RatingOutcome()

    /** Anything else: no answer or a server error. */
    data object Failed : RatingOutcome()
}

/** The rating service's requests and answers. */
object SongRatingWire {
    /** GET /api/songs/resolve?artist=&title= — the song slug of an artist and title. */
    fun resolveRequest(artist: String, title: String): SyncRequest =
        SyncRequest(null, "GET", "/api/songs/resolve", mapOf("artist" to artist, "title" to title), null, false)

    /** GET /api/me/song-ratings?slugs=a,b — the account's ratings of these songs. */
    fun mineRequest(owner: AccountId, slugs: List<String>): SyncRequest =
        SyncRequest(owner, "GET", "/api/me/song-ratings", mapOf("slugs" to slugs.joinToString(",")), null, true)

    /**
     * PUT /api/me/song-ratings/<slug> with `{"score": 1|-1, "expectedRatedAt": string?}`; the
     * expected value is the ratedAt the write builds on (null for a first rating).
     */
    fun putRequest(owner: AccountId, slug: String, score: Int, expected: String?): SyncRequest =
        SyncRequest(
            owner, "PUT", "/api/me/song-ratings/$slug", null, null, true,
            body = buildJsonObject {
                put("score", score)
                put("expectedRatedAt", expected)
            }.toString(),
            contentType = "application/json",
        )

    /** DELETE /api/me/song-ratings/<slug> — clears the rating. */
    fun deleteRequest(owner: AccountId, slug: String): SyncRequest =
        SyncRequest(owner, "DELETE", "/api/me/song-ratings/$slug", null, null, true)

    /** Reads `{"slug": string|null}`: Found with a slug, Unknown with null; null when it does not parse. */
    fun parseResolve(body: String): ResolveRead? {
        val o = obj(body) ?: return null
        if (!o.containsKey("slug")) return null
        val slug = (o["slug"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
        return if (slug.isNullOrBlank()) ResolveRead.Unknown else ResolveRead.Found(slug)
    }

    /** Reads `{"ratings": [{"slug", "score", "ratedAt"}]}` into slug -> rating; null when it does not parse. */
    fun parseMine(body: String): Map<String, MyRating>? {
        val arr = obj(body)?.get("ratings") as? JsonArray ?: return null
        return arr.mapNotNull { e ->
            val r = e as? JsonObject ?: return@mapNotNull null
            val slug = (r["slug"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            ratingOf(r)?.let { slug to it }
        }.toMap()
    }

    /**
     * The outcome of a rating answer. 200/201 are Done (with the body's `{"score","ratedAt"}`
     * when [setting]), 204 Done; 409 and 412 Conflict with the body's `{"current": rating}`;
     * 401 SignedOut, 403 NotAvailable, 404 NotFound, 429 Limited (`{"retryAfter": s}`); anything
     * else, or no answer, Failed.
     */
    fun outcome(answer: SyncAnswer, setting: Boolean): RatingOutcome {
        val http = answer as? SyncAnswer.Http ?: return RatingOutcome.Failed
        return when (http.status) {
            200, 201 -> RatingOutcome.Done(if (setting) obj(http.body)?.let(::ratingOf) else null)
            204 -> RatingOutcome.Done(null)
            409, 412 -> RatingOutcome.Conflict((obj(http.body)?.get("current") as? JsonObject)?.let(::ratingOf))
            401 -> RatingOutcome.SignedOut
            403 -> RatingOutcome.NotAvailable
            404 -> RatingOutcome.NotFound
            429 -> RatingOutcome.Limited((obj(http.body)?.get("retryAfter") as? JsonPrimitive)?.intOrNull)
            else -> RatingOutcome.Failed
        }
    }

    private fun ratingOf(o: JsonObject): MyRating? {
        val score = (o["score"] as? JsonPrimitive)?.intOrNull ?: return null
        val at = (o["ratedAt"] as? JsonPrimitive)?.contentOrNull ?: return null
        return MyRating(score, at)
    }

    private fun obj(body: String): JsonObject? = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
}
