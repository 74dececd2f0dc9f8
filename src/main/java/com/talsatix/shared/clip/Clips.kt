/*
 * Clips: the account's clip list (request, rows, parser), one clip's page and its playable
 * source, the decks the stories viewer plays, and the device's seen marks.
 */
package com.talsatix.shared.clip

import com.talsatix.shared.catalog.ClipCard
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.net.URI

/** One clip in the account's list: its [code], title, where it is from ([source]) and length. */
data class ClipRow(
    val code: String,
    val title: String,
    val source: String?,
    val lengthMs: Long,
    val artwork: String?,
)

/** A page of the clip list; [nextCursor] asks for the next page, null at the end. */
data class ClipList(val rows: List<ClipRow>, val nextCursor: String?)

/**
 * GET /api/me/clips — the account's clips, newest first; `cursor` (when given) continues after
 * the previous page.
 */
fun clipListRequest(owner: AccountId, cursor: String?): SyncRequest =
    SyncRequest(owner, "GET", "/api/me/clips", cursor?.let { mapOf("cursor" to it) }, null, true)

/**
 * Reads `{"clips": [{"code", "title", "source"?, "lengthMs", "artwork"?}], "nextCursor"?}`;
 * relative artwork is made absolute against [origin]. Rows without a code or title are dropped;
 * null when the body does not parse.
 */
fun parseClipList(body: String, origin: String): ClipList? {
    val o = obj(body) ?: return null
    val arr = o["clips"] as? JsonArray ?: return null
    val rows = arr.mapNotNull { e ->
        val c = e as? JsonObject ?: return@mapNotNull null
        ClipRow(
            code = c.str("code") ?: return@mapNotNull null,
            title = c.str("title") ?: return@mapNotNull null,
            source = c.str("source"),
            lengthMs = c.long("lengthMs") ?: 0L,
            artwork = c.str("artwork")?.let { absolute(it, origin) },
        )
    }
    return ClipList(rows, o.str("nextCursor"))
}

/** How a clip plays: cut from its episode's audio (VIRTUAL), only as the full episode, or not at all. */
enum class ClipPlayback { VIRTUAL, EPISODE, NONE }

/** A media address. */
data class ClipUrl(val href: String)

/**
 * The audio a virtual clip plays: [url] between [startMs] and [endMs], and the length of the
 * reference file the times were cut from ([refDurationMs], null when unknown).
 */
data class ClipSource(
    val url: ClipUrl,
    val startMs: Long,
    val endMs: Long,
    val refDurationMs: Long?,
)

/**
 * One clip's page: its words ([quote], [speaker]), where it sits in its episode or chapter
 * ([startMs], [lengthMs]), how it plays, what opens it in full ([mediaTarget], [chapter] for a
 * book chapter) and its parent show or book; [outlineUrl] is the reference outline for the
 * position check; [tint] a "#rrggbb" backdrop colour.
 */
data class ClipPage(
    val code: String,
    val title: String,
    val quote: String?,
    val speaker: String?,
    val startMs: Long,
    val lengthMs: Long,
    val playback: ClipPlayback,
    val source: ClipSource?,
    val mediaTitle: String,
    val mediaTarget: Screen?,
    val parentTitle: String?,
    val parentTarget: Screen?,
    val parentArtwork: String?,
    val chapter: Boolean,
    val outlineUrl: String?,
    val tint: String?,
    val explicit: Boolean = false,
    val peaks: List<Int> = emptyList(),
)

/** GET /api/clips/<code> — one clip's page. */
fun clipPageRequest(code: String, etag: String?): SyncRequest =
    SyncRequest(null, "GET", "/api/clips/$code", null, etag, false)

/**
 * Reads `{"code", "title", "quote"?, "speaker"?, "startMs", "lengthMs", "playback":
 * "virtual"|"episode"|"none", "source"?: {"url", "startMs", "endMs", "refDurationMs"?},
 * "media": {"title", "podcastSlug"?, "episodeSlug"?, "bookSlug"?, "chapter"?}, "parent"?:
 * {"title", "artwork"?, "podcastSlug"?, "bookSlug"?}, "outlineUrl"?, "tint"?, "explicit"?,
 * "peaks"?: [Int]}`. URLs are made
 * absolute against [origin]; a virtual clip without a source plays as none. Null when the body
 * does not parse or lacks code or title.
 */
fun parseClipPage(body: String, origin: String): ClipPage? {
    val o = obj(body) ?: return null
    val code = o.str("code") ?: return null
    val title = o.str("title") ?: return null
    val media = o["media"] as? JsonObject
    val parent = o["parent"] as? JsonObject
    val source = (o["source"] as? JsonObject)?.let { s ->
        val url = s.str("url") ?: return@let null
        ClipSource(ClipUrl(absolute(url, origin)), s.long("startMs") ?: 0L, s.long("endMs") ?: 0L, s.long("refDurationMs"))
    }
    val playback = when (o.str("playback")) {
        "virtual" -> if (source != null) ClipPlayback.VIRTUAL else ClipPlayback.NONE
        "episode" -> ClipPlayback.EPISODE
        else -> ClipPlayback.NONE
    }
    return ClipPage(
        code = code,
        title = title,
        quote = o.str("quote"),
        speaker = o.str("speaker"),
        startMs = o.long("startMs") ?: 0L,
        lengthMs = o.long("lengthMs") ?: 0L,
        playback = playback,
        source = source,
        mediaTitle = media?.str("title") ?: title,
        mediaTarget = media?.let(::targetOf),
        parentTitle = parent?.str("title"),
        parentTarget = parent?.let(::targetOf),
        parentArtwork = parent?.str("artwork")?.let { absolute(it, origin) },
        chapter = (media?.get("chapter") as? JsonPrimitive)?.booleanOrNull ?: false,
        outlineUrl = o.str("outlineUrl")?.let { absolute(it, origin) },
        tint = o.str("tint"),
        explicit = (o["explicit"] as? JsonPrimitive)?.booleanOrNull ?: false,
        peaks = (o["peaks"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }.orEmpty(),
    )
}

/** One card of a deck; [lengthMs] is 0 when not known yet. */
data class ClipDeckEntry(val code: String, val title: String?, val artwork: String?, val lengthMs: Long)

/** The cards the viewer steps through and the one it opens at. */
data class ClipDeck(val entries: List<ClipDeckEntry>, val index: Int)

/** A deck of the one clip [code]. */
fun singleDeck(code: String): ClipDeck = ClipDeck(listOf(ClipDeckEntry(code, null, null, 0L)), 0)

/**
 * The deck a home ring opens: the rail's clips with the unseen ones first (each group in rail
 * order), opened at [openCode] (the first card when it is not in the rail).
 */
fun homeDeck(cards: List<ClipCard>, seen: Set<String>, openCode: String): ClipDeck {
    val order = unseenFirst(cards.map { it.code }, seen)
    val entries = order.mapNotNull { c -> cards.firstOrNull { it.code == c } }
        .map { ClipDeckEntry(it.code, it.title, it.artwork, it.durationMs) }
    return ClipDeck(entries, entries.indexOfFirst { it.code == openCode }.coerceAtLeast(0))
}

/** [codes] with the unseen ones first and the seen ones after, each group keeping its order. */
fun unseenFirst(codes: List<String>, seen: Set<String>): List<String> {
    val (old, fresh) = codes.partition { it in seen }
    return fresh + old
}

/** The device keeps at most this many seen codes. */
private const val SEEN_MAX = 300

/** [list] with [code] moved (or added) to the front, newest first, at most 300 codes. */
fun markSeen(list: List<String>, code: String): List<String> =
    (listOf(code) + list.filter { it != code }).take(SEEN_MAX)

/** Reads the seen codes stored as a JSON array of strings; empty for null, blank or broken text. */
fun decodeSeen(text: String?): List<String> {
    if (text.isNullOrBlank()) return emptyList()
    val arr = runCatching { Json.parseToJsonElement(text) as? JsonArray }.getOrNull() ?: return emptyList()
    return arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.distinct()
}

/** The stored form of the seen codes ([decodeSeen] reads it). */
fun encodeSeen(codes: List<String>): String = buildJsonArray { codes.forEach { add(JsonPrimitive(it)) } }.toString()

private fun targetOf(o: JsonObject): Screen? {
    val book = o.str("bookSlug")
    val podcast = o.str("podcastSlug")
    val episode = o.str("episodeSlug")
    return when {
        book != null -> Screen.Book(book)
        podcast != null && episode != null -> Screen.Episode(podcast, episode)
        podcast != null -> Screen.Show(podcast)
        else -> null
    }
}

/** [url] made absolute against [origin] when it is relative. */
private fun absolute(url: String, origin: String): String =
    if (runCatching { URI(url).isAbsolute }.getOrDefault(false)) url else origin.trimEnd('/') + "/" + url.trimStart('/')

private fun obj(body: String): JsonObject? = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
