/*
 * Stands in for the server's library answers: show pages (paged, in the asked order), episode
 * pages with chapters and transcripts, an episode's chapters, song ratings (resolve by artist and
 * title, the account's ratings, set and clear, kept in memory), the account's clip list and clip
 * pages with their reference outlines; computed from stubs/seed/catalog.json and
 * stubs/seed/library.json.
 */
package com.talsatix.stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.sin

/** The library's routes. */
object LibraryRoutes : StubRoutes {
    /** Episodes per show page. */
    private const val PAGE_SIZE = 2

    /** Clips per clip-list page. */
    private const val CLIP_PAGE = 4

    private class Rating(val score: Int, val ratedAt: String)

    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        val c = seed.json("catalog").jsonObject
        val l = seed.json("library").jsonObject
        val p = req.path
        return when {
            req.method == "GET" && p.startsWith("/api/podcasts/") && "/episodes/" in p -> {
                val (show, episode) = p.removePrefix("/api/podcasts/").split("/episodes/", limit = 2)
                episodePage(c, l, show, episode)
            }
            req.method == "GET" && p.startsWith("/api/podcasts/") && p.count { it == '/' } == 3 ->
                showPage(c, l, p.removePrefix("/api/podcasts/"), req.query)
            req.method == "GET" && p.startsWith("/api/episodes/") && p.endsWith("/chapters") ->
                chapters(c, p.removePrefix("/api/episodes/").removeSuffix("/chapters"), req.query["podcast"])
            req.method == "GET" && p == "/api/songs/resolve" -> resolve(c, req.query["artist"], req.query["title"])
            p == "/api/me/song-ratings" || p.startsWith("/api/me/song-ratings/") -> ratings(c, seed, req)
            req.method == "GET" && p == "/api/me/clips" -> clipList(c, l, req)
            req.method == "GET" && p.startsWith("/api/clips/") && p.endsWith("/outline") ->
                outline(l, p.removePrefix("/api/clips/").removeSuffix("/outline"))
            req.method == "GET" && p.startsWith("/api/clips/") -> clipPage(c, l, p.removePrefix("/api/clips/"))
            else -> null
        }
    }

    // ── shows and episodes ──

    private fun JsonElement.text(key: String): String? = (jsonObject[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

    private fun podcasts(c: JsonObject): List<JsonObject> = c["podcasts"]!!.jsonArray.map { it.jsonObject }

    private fun episodesOf(podcast: JsonObject): List<JsonObject> = podcast["episodes"]!!.jsonArray.map { it.jsonObject }

    private fun published(e: JsonObject): Long = e.text("publishedAt")?.let { Instant.parse(it).toEpochMilli() } ?: 0L

    /** The episode object as pages send it: the catalogue's fields plus season, number and type. */
    private fun episodeOut(l: JsonObject, e: JsonObject): JsonObject {
        val extra = l["episodes"]?.jsonObject?.get(e.text("id"))?.jsonObject ?: JsonObject(emptyMap())
        return JsonObject(e - "chapters" + extra)
    }

    private fun podcastOut(p: JsonObject): JsonObject = JsonObject(p - "episodes")

    private fun showPage(c: JsonObject, l: JsonObject, slug: String, query: Map<String, String>): StubAnswer {
        val podcast = podcasts(c).firstOrNull { it.text("slug") == slug } ?: return StubAnswer.status(404)
        val show = l["shows"]?.jsonObject?.get(podcast.text("id"))?.jsonObject
        val sort = query["sort"] ?: show?.text("sort") ?: "newest"
        val page = query["page"]?.toIntOrNull() ?: 1
        if (page < 1 || sort !in setOf("newest", "oldest", "series")) return StubAnswer.status(400)
        val all = episodesOf(podcast).map { episodeOut(l, it) }
        val ordered = when (sort) {
            "oldest" -> all.sortedBy(::published)
            "series" -> all.sortedWith(
                compareBy<JsonObject> { (it["season"] as? JsonPrimitive)?.intOrNull ?: 0 }
                    .thenBy { (it["number"] as? JsonPrimitive)?.intOrNull ?: Int.MAX_VALUE }
                    .thenBy(::published),
            )
            else -> all.sortedByDescending(::published)
        }
        val from = (page - 1) * PAGE_SIZE
        return StubAnswer.json(
            buildJsonObject {
                put("podcast", podcastOut(podcast))
                podcast.text("description")?.let { put("description", it) }
                show?.text("website")?.let { put("website", it) }
                put("episodes", JsonArray(ordered.drop(from).take(PAGE_SIZE)))
                put("page", page)
                put("hasNext", ordered.size > from + PAGE_SIZE)
                put("sort", sort)
            },
        )
    }

    private fun chaptersOut(e: JsonObject): JsonArray = buildJsonArray {
        e["chapters"]?.jsonArray?.forEach { ch ->
            add(buildJsonObject {
                put("title", ch.text("title"))
                put("startMs", ((ch.jsonObject["startS"] as? JsonPrimitive)?.longOrNull ?: 0L) * 1000)
            })
        }
    }

    private fun episodePage(c: JsonObject, l: JsonObject, showSlug: String, episodeSlug: String): StubAnswer {
        val podcast = podcasts(c).firstOrNull { it.text("slug") == showSlug } ?: return StubAnswer.status(404)
        val e = episodesOf(podcast).firstOrNull { it.text("slug") == episodeSlug } ?: return StubAnswer.status(404)
        val genre = podcast.text("genre")
        val others = podcasts(c).filter { it.text("id") != podcast.text("id") }
        val recs = (others.filter { it.text("genre") == genre } + others.filter { it.text("genre") != genre }).take(3)
        return StubAnswer.json(
            buildJsonObject {
                put("podcast", podcastOut(podcast))
                put("episode", episodeOut(l, e))
                e.text("notes")?.let {
                    put("descriptionHtml", it)
                    put("description", it.replace(Regex("<[^>]+>"), ""))
                }
                put("chapters", chaptersOut(e))
                l["transcripts"]?.jsonObject?.get(e.text("id"))?.let { put("transcript", it) }
                put("recommendations", JsonArray(recs.map(::podcastOut)))
            },
        )
    }

    private fun chapters(c: JsonObject, episodeId: String, podcastId: String?): StubAnswer {
        val podcast = podcasts(c).firstOrNull { it.text("id") == podcastId } ?: return StubAnswer.status(404)
        val e = episodesOf(podcast).firstOrNull { it.text("id") == episodeId } ?: return StubAnswer.status(404)
        return StubAnswer.json(buildJsonObject { put("chapters", chaptersOut(e)) })
    }

    // ── song ratings ──

    private fun norm(s: String) = s.trim().lowercase().replace(Regex("\\s+"), " ")

    /** Every song slug of the catalogue with its artist and title. */
    private fun songs(c: JsonObject): List<Triple<String, String, String>> =
        c["artists"]!!.jsonArray.flatMap { a ->
            a.jsonObject["songs"]!!.jsonArray.map { s -> Triple(s.text("slug")!!, a.text("name")!!, s.text("title")!!) }
        }

    private fun resolve(c: JsonObject, artist: String?, title: String?): StubAnswer {
        if (artist.isNullOrBlank() || title.isNullOrBlank()) return StubAnswer.status(400)
        val hit = songs(c).firstOrNull { norm(it.second) == norm(artist) && norm(it.third) == norm(title) }
        return StubAnswer.json(buildJsonObject { put("slug", hit?.first) })
    }

    private fun ratingJson(slug: String, r: Rating) = buildJsonObject {
        put("slug", slug)
        put("score", r.score)
        put("ratedAt", r.ratedAt)
    }

    private fun ratings(c: JsonObject, seed: Seed, req: StubRequest): StubAnswer {
        val account = req.account ?: return StubAnswer.status(401)
        val all = seed.state("library.ratings") { ConcurrentHashMap<String, ConcurrentHashMap<String, Rating>>() }
        val mine = all.getOrPut(account) { ConcurrentHashMap() }
        val known = songs(c).map { it.first }.toSet()
        if (req.path == "/api/me/song-ratings") {
            if (req.method != "GET") return StubAnswer.status(405)
            val slugs = req.query["slugs"].orEmpty().split(',').filter { it.isNotBlank() }
            return StubAnswer.json(buildJsonObject {
                put("ratings", JsonArray(slugs.mapNotNull { s -> mine[s]?.let { ratingJson(s, it) } }))
            })
        }
        val slug = req.path.removePrefix("/api/me/song-ratings/")
        if (slug !in known) return StubAnswer.status(404)
        return when (req.method) {
            "DELETE" -> {
                mine.remove(slug)
                StubAnswer.status(204)
            }
            "PUT" -> synchronized(mine) {
                val body = runCatching { Json.parseToJsonElement(req.text).jsonObject }.getOrNull()
                    ?: return StubAnswer.status(400)
                val score = (body["score"] as? JsonPrimitive)?.intOrNull?.takeIf { it == 1 || it == -1 }
                    ?: return StubAnswer.status(400)
                val expected = (body["expectedRatedAt"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
                val current = mine[slug]
                if (current != null && expected != current.ratedAt) {
                    return StubAnswer.json(buildJsonObject { put("current", ratingJson(slug, current)) }, 409)
                }
                val next = Rating(score, Instant.now().toString())
                mine[slug] = next
                StubAnswer.json(ratingJson(slug, next))
            }
            else -> StubAnswer.status(405)
        }
    }

    // ── clips ──

    private fun clips(l: JsonObject): List<JsonObject> = l["clips"]!!.jsonArray.map { it.jsonObject }

    /** The episode of [episodeId] with its podcast. */
    private fun episodeById(c: JsonObject, episodeId: String?): Pair<JsonObject, JsonObject>? =
        podcasts(c).firstNotNullOfOrNull { p -> episodesOf(p).firstOrNull { it.text("id") == episodeId }?.let { p to it } }

    private fun clipList(c: JsonObject, l: JsonObject, req: StubRequest): StubAnswer {
        if (req.account == null) return StubAnswer.status(401)
        val rows = clips(l).sortedByDescending { it.text("savedAt").orEmpty() }
        val from = req.query["cursor"]?.toIntOrNull() ?: 0
        if (from < 0) return StubAnswer.status(400)
        val page = rows.drop(from).take(CLIP_PAGE).mapNotNull { clip ->
            val (podcast, e) = episodeById(c, clip.text("episode")) ?: return@mapNotNull null
            buildJsonObject {
                put("code", clip.text("code"))
                put("title", e.text("title"))
                put("source", podcast.text("title"))
                put("lengthMs", (clip["lengthMs"] as? JsonPrimitive)?.longOrNull ?: 0L)
                put("artwork", e.text("image") ?: podcast.text("image"))
            }
        }
        return StubAnswer.json(buildJsonObject {
            put("clips", JsonArray(page))
            if (rows.size > from + CLIP_PAGE) put("nextCursor", (from + CLIP_PAGE).toString())
        })
    }

    private fun clipPage(c: JsonObject, l: JsonObject, code: String): StubAnswer {
        val clip = clips(l).firstOrNull { it.text("code") == code } ?: return StubAnswer.status(404)
        val (podcast, e) = episodeById(c, clip.text("episode")) ?: return StubAnswer.status(404)
        val start = (clip["startMs"] as? JsonPrimitive)?.longOrNull ?: 0L
        val length = (clip["lengthMs"] as? JsonPrimitive)?.longOrNull ?: 0L
        return StubAnswer.json(buildJsonObject {
            put("code", code)
            put("title", e.text("title"))
            put("quote", clip.text("quote"))
            put("speaker", clip.text("speaker"))
            put("startMs", start)
            put("lengthMs", length)
            put("playback", if (e.text("media") != null) "virtual" else "episode")
            e.text("media")?.let { media ->
                put("source", buildJsonObject {
                    put("url", media)
                    put("startMs", start)
                    put("endMs", start + length)
                    put("refDurationMs", ((e["durationS"] as? JsonPrimitive)?.longOrNull ?: 0L) * 1000)
                })
            }
            put("media", buildJsonObject {
                put("title", e.text("title"))
                put("podcastSlug", podcast.text("slug"))
                put("episodeSlug", e.text("slug"))
            })
            put("parent", buildJsonObject {
                put("title", podcast.text("title"))
                put("artwork", podcast.text("image"))
                put("podcastSlug", podcast.text("slug"))
            })
            put("outlineUrl", "/api/clips/$code/outline")
            put("tint", clip.text("tint"))
            put("explicit", (e["explicit"] as? JsonPrimitive)?.booleanOrNull ?: false)
        })
    }

    /**
     * The loudness outline around a clip: 100 ms frames from 5 s before it to 5 s after, a
     * fixed wave seeded by the clip's code, so every ask gets the same outline.
     */
    private fun outline(l: JsonObject, code: String): StubAnswer {
        val clip = clips(l).firstOrNull { it.text("code") == code } ?: return StubAnswer.status(404)
        val length = (clip["lengthMs"] as? JsonPrimitive)?.longOrNull ?: 0L
        val frames = ((length + 10_000) / 100).toInt()
        val phase = abs(code.hashCode() % 97) / 10.0
        return StubAnswer.json(buildJsonObject {
            put("startMs", -5_000)
            put("frameMs", 100)
            put("levels", buildJsonArray {
                for (i in 0 until frames) add(JsonPrimitive(((sin(i / 3.0 + phase) + sin(i / 7.0)) * 0.25 + 0.5).toFloat()))
            })
        })
    }
}
