/*
 * An episode's page: the episode with its show, notes, chapters, transcript and the shows
 * recommended beside it; its request and parser, and the chapters read on their own.
 */
package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.catalog.parseCatalogEpisode
import com.talsatix.shared.catalog.parseCatalogPodcast
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.parseTranscript
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import java.net.URI

/** A chapter mark of an episode: where it starts, its title, picture and link. */
data class EpisodeChapter(
    val title: String,
    val startMs: Long,
    val imageUrl: String?,
    val url: String?,
)

/**
 * An episode's page: the [episode] of [podcast], its notes as text ([description]) and as HTML
 * ([descriptionHtml]), its chapters, its transcript when there is one, and recommended shows.
 */
data class EpisodeRecord(
    val podcast: CatalogPodcast,
    val episode: CatalogEpisode,
    val description: String?,
    val descriptionHtml: String?,
    val chapters: List<EpisodeChapter>,
    val transcript: Transcript?,
    val recommendations: List<CatalogPodcast>,
)

/** The screen-cache key of an episode page. */
fun episodeKey(podcastSlug: String, episodeSlug: String): String = "episode/$podcastSlug/$episodeSlug"

/** The screen-cache key of an episode's chapters. */
fun chaptersKey(podcastId: String, episodeId: String): String = "chapters/$podcastId/$episodeId"

private val RECORD_ID = Regex("[A-Za-z0-9_-]{1,64}")

/** Whether [id] has the form of a record id (letters, digits, '-' and '_', at most 64). */
fun isChapterId(id: String): Boolean = RECORD_ID.matches(id)

/**
 * GET /api/podcasts/<podcastSlug>/episodes/<episodeSlug> — an episode page; [etag] makes it
 * conditional. Null when either slug is not a catalog slug.
 */
fun episodePageRequest(podcastSlug: String, episodeSlug: String, etag: String?): SyncRequest? {
    if (!isCatalogSlug(podcastSlug) || !isCatalogSlug(episodeSlug)) return null
    return SyncRequest(null, "GET", "/api/podcasts/$podcastSlug/episodes/$episodeSlug", null, etag, false)
}

/**
 * GET /api/episodes/<episodeId>/chapters with `podcast` = [podcastId] — an episode's chapters by
 * record ids. Null when either id is not a record id.
 */
fun chaptersRequest(podcastId: String, episodeId: String, etag: String?): SyncRequest? {
    if (!isChapterId(podcastId) || !isChapterId(episodeId)) return null
    return SyncRequest(null, "GET", "/api/episodes/$episodeId/chapters", mapOf("podcast" to podcastId), etag, false)
}

/**
 * Reads an episode page: `{"podcast": {podcast}, "episode": {episode}, "description"?,
 * "descriptionHtml"?, "chapters"?: [chapter], "transcript"?: {transcript}, "recommendations"?:
 * [{podcast}]}` (chapters as [parseChapters] reads them). Relative URLs are made absolute
 * against [origin]. Null when the body does not parse or lacks the podcast or the episode.
 */
fun parseEpisodePage(body: String, origin: String): EpisodeRecord? {
    val o = objectOf(body) ?: return null
    val podcast = (o["podcast"] as? JsonObject)?.let { parseCatalogPodcast(it, origin) } ?: return null
    val episode = (o["episode"] as? JsonObject)?.let { parseCatalogEpisode(it, origin) } ?: return null
    return EpisodeRecord(
        podcast = podcast,
        episode = episode,
        description = o.text("description"),
        descriptionHtml = o.text("descriptionHtml"),
        chapters = chaptersOf(o["chapters"] as? JsonArray, origin),
        transcript = (o["transcript"] as? JsonObject)?.let(::parseTranscript),
        recommendations = (o["recommendations"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonObject)?.let { p -> parseCatalogPodcast(p, origin) } },
    )
}

/**
 * Reads `{"chapters": [{"title", "startMs", "image"?, "url"?}]}`, ordered by start; chapters
 * without a title or start are dropped. Null when the body does not parse or has no chapters array.
 */
fun parseChapters(body: String, origin: String): List<EpisodeChapter>? {
    val arr = objectOf(body)?.get("chapters") as? JsonArray ?: return null
    return chaptersOf(arr, origin)
}

private fun chaptersOf(arr: JsonArray?, origin: String): List<EpisodeChapter> =
    arr.orEmpty().mapNotNull { e ->
        val c = e as? JsonObject ?: return@mapNotNull null
        EpisodeChapter(
            title = c.text("title") ?: return@mapNotNull null,
            startMs = (c["startMs"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null,
            imageUrl = c.text("image")?.let { absoluteUrl(it, origin) },
            url = c.text("url")?.let { absoluteUrl(it, origin) },
        )
    }.sortedBy { it.startMs }

private fun objectOf(body: String): JsonObject? = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

/** [url] made absolute against [origin] when it is relative. */
private fun absoluteUrl(url: String, origin: String): String =
    if (runCatching { URI(url).isAbsolute }.getOrDefault(false)) url else origin.trimEnd('/') + "/" + url.trimStart('/')
