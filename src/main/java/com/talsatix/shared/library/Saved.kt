/*
 * Saved episodes and bookmarks: the stored lists, their JSON form in the account's settings
 * ("saved.episodes.v1", "saved.bookmarks.v1"), the edits the library makes to them, the merge
 * of a guest's lists into an account, and the changes a write hands to the store.
 */
package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.player.encodePlayable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** An episode the listener saved, with the show title it was saved under and when. */
data class SavedEpisode(
    val item: PlayableItem,
    val showTitle: String?,
    val savedAtMs: Long,
)

/** A remembered point in an episode, with the listener's note (empty when none). */
data class Bookmark(
    val id: String,
    val episodeId: String,
    val positionMs: Long,
    val note: String,
    val createdAtMs: Long,
)

/** What the bookmark list needs to show an episode without looking it up again. */
data class KnownEpisode(
    val item: PlayableItem,
    val showTitle: String?,
)

/** The stored bookmarks with the episodes they point at ([known], keyed by item id). */
data class BookmarkBook(
    val bookmarks: List<Bookmark> = emptyList(),
    val known: Map<String, KnownEpisode> = emptyMap(),
)

/** One row of the Bookmarks tab: the bookmark, its episode and the show title. */
data class BookmarkRow(
    val bookmark: Bookmark,
    val item: PlayableItem,
    val showTitle: String?,
)

/** A decoded setting; [corrupt] tells that the stored text did not parse and [value] is empty. */
data class Decoded<T>(val value: T, val corrupt: Boolean)

/** What one write changed: the entries added or edited and the ids removed. */
data class ListChanges<T>(val upserted: List<T>, val removed: List<String>) {
    /** Whether nothing changed. */
    val isEmpty: Boolean get() = upserted.isEmpty() && removed.isEmpty()
}

/** The result of [addBookmark]: the new list, the bookmark added and whether it replaced one. */
data class BookmarkAdd(val list: List<Bookmark>, val bookmark: Bookmark, val replaced: Boolean)

/** Whether the episode with item id [episodeId] is saved. */
fun List<SavedEpisode>.isSaved(episodeId: String): Boolean = any { it.item.id == episodeId }

/** Removes [entry]'s episode when it is saved, else puts [entry] first. */
fun List<SavedEpisode>.toggleSaved(entry: SavedEpisode): List<SavedEpisode> =
    if (isSaved(entry.item.id)) removeSaved(entry.item.id) else listOf(entry) + this

/** The list without the episode with item id [episodeId]. */
fun List<SavedEpisode>.removeSaved(episodeId: String): List<SavedEpisode> = filter { it.item.id != episodeId }

/** This account's saved episodes with [other]'s added; an episode in both keeps the earlier save. */
fun List<SavedEpisode>.mergeSaved(other: List<SavedEpisode>): List<SavedEpisode> {
    val byId = LinkedHashMap<String, SavedEpisode>()
    for (s in this + other) {
        val have = byId[s.item.id]
        if (have == null || s.savedAtMs < have.savedAtMs) byId[s.item.id] = s
    }
    return byId.values.sortedByDescending { it.savedAtMs }
}

/** The changes from this list to [next]: entries new in [next] and ids no longer there. */
fun List<SavedEpisode>.savedChanges(next: List<SavedEpisode>): ListChanges<SavedEpisode> {
    val before = associateBy { it.item.id }
    val after = next.map { it.item.id }.toSet()
    return ListChanges(next.filter { before[it.item.id] != it }, before.keys.filter { it !in after })
}

/** Bookmarks closer than this to an existing one of the same episode replace it. */
private const val SAME_SPOT_MS = 1_000L

/**
 * Adds a bookmark at [positionMs] of [episodeId]. One within a second of an existing bookmark of
 * that episode replaces it and keeps its note.
 */
fun List<Bookmark>.addBookmark(episodeId: String, positionMs: Long, id: String, nowMs: Long): BookmarkAdd {
    val same = firstOrNull { it.episodeId == episodeId && kotlin.math.abs(it.positionMs - positionMs) < SAME_SPOT_MS }
    val mark = Bookmark(id, episodeId, positionMs.coerceAtLeast(0), same?.note.orEmpty(), nowMs)
    val rest = if (same == null) this else filter { it.id != same.id }
    return BookmarkAdd(rest + mark, mark, same != null)
}

/** The list with bookmark [id]'s note set to [note], cleaned. */
fun List<Bookmark>.editNote(id: String, note: String): List<Bookmark> =
    map { if (it.id == id) it.copy(note = note.cleanNote()) else it }

/** The list without bookmark [id]. */
fun List<Bookmark>.removeBookmark(id: String): List<Bookmark> = filter { it.id != id }

/** [known] limited to the episodes some bookmark still points at. */
fun List<Bookmark>.pruneKnown(known: Map<String, KnownEpisode>): Map<String, KnownEpisode> {
    val used = map { it.episodeId }.toSet()
    return known.filterKeys { it in used }
}

/** This book with [other]'s bookmarks and episodes added; a bookmark id in both keeps this one's. */
fun BookmarkBook.mergeBookmarks(other: BookmarkBook): BookmarkBook {
    val ids = bookmarks.map { it.id }.toSet()
    return BookmarkBook(bookmarks + other.bookmarks.filter { it.id !in ids }, other.known + known)
}

/** The changes from this list to [next]: bookmarks new or edited in [next] and ids no longer there. */
fun List<Bookmark>.bookmarkChanges(next: List<Bookmark>): ListChanges<Bookmark> {
    val before = associateBy { it.id }
    val after = next.map { it.id }.toSet()
    return ListChanges(next.filter { before[it.id] != it }, before.keys.filter { it !in after })
}

/** The bookmarks of one episode, by position. */
fun bookmarksFor(bookmarks: List<Bookmark>, episodeId: String): List<Bookmark> =
    bookmarks.filter { it.episodeId == episodeId }.sortedBy { it.positionMs }

/**
 * The Bookmarks tab rows, newest first. The episode comes from [known], else from [saved];
 * a bookmark whose episode is in neither is left out.
 */
fun bookmarkRows(bookmarks: List<Bookmark>, saved: List<SavedEpisode>, known: Map<String, KnownEpisode>): List<BookmarkRow> {
    val savedById = saved.associateBy { it.item.id }
    return bookmarks.sortedByDescending { it.createdAtMs }.mapNotNull { b ->
        known[b.episodeId]?.let { BookmarkRow(b, it.item, it.showTitle) }
            ?: savedById[b.episodeId]?.let { BookmarkRow(b, it.item, it.showTitle) }
    }
}

/** Notes hold at most this many characters. */
private const val NOTE_MAX = 280

/** The note as stored: runs of whitespace become one space, trimmed, at most 280 characters. */
fun String.cleanNote(): String = trim().replace(Regex("\\s+"), " ").take(NOTE_MAX).trimEnd()

/** A position as "m:ss", or "h:mm:ss" from an hour on. */
fun timeLabel(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    val h = s / 3600
    val m = s % 3600 / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/**
 * Decodes "saved.episodes.v1": `[{"item": <playable descriptor object>, "show": string?, "at": ms}]`. Null or
 * blank is an empty list; text that does not parse is an empty, corrupt list; entries whose item
 * does not decode are dropped.
 */
fun decodeSaved(text: String?): Decoded<List<SavedEpisode>> {
    if (text.isNullOrBlank()) return Decoded(emptyList(), false)
    val arr = parseArray(text) ?: return Decoded(emptyList(), true)
    return Decoded(arr.mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        val item = o["item"]?.let(::itemOf) ?: return@mapNotNull null
        SavedEpisode(item, o.str("show"), o.long("at") ?: 0L)
    }, false)
}

/** The text [decodeSaved] reads. */
fun encodeSaved(saved: List<SavedEpisode>): String = buildJsonArray {
    for (s in saved) add(buildJsonObject {
        put("item", encodePlayable(s.item))
        put("show", s.showTitle)
        put("at", s.savedAtMs)
    })
}.toString()

/**
 * Decodes "saved.bookmarks.v1": `{"bookmarks": [{"id","episode","at","note","created"}],
 * "known": [{"item": <playable>, "show": string?}]}`. Null or blank is an empty book; text that
 * does not parse is an empty, corrupt book.
 */
fun decodeBookmarks(text: String?): Decoded<BookmarkBook> {
    if (text.isNullOrBlank()) return Decoded(BookmarkBook(), false)
    val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
        ?: return Decoded(BookmarkBook(), true)
    val marks = (o["bookmarks"] as? JsonArray).orEmpty().mapNotNull { e ->
        val b = e as? JsonObject ?: return@mapNotNull null
        Bookmark(
            b.str("id") ?: return@mapNotNull null,
            b.str("episode") ?: return@mapNotNull null,
            b.long("at") ?: 0L,
            b.str("note").orEmpty(),
            b.long("created") ?: 0L,
        )
    }
    val known = (o["known"] as? JsonArray).orEmpty().mapNotNull { e ->
        val k = e as? JsonObject ?: return@mapNotNull null
        val item = k["item"]?.let(::itemOf) ?: return@mapNotNull null
        item.id to KnownEpisode(item, k.str("show"))
    }.toMap()
    return Decoded(BookmarkBook(marks, known), false)
}

/** The text [decodeBookmarks] reads. */
fun encodeBookmarks(book: BookmarkBook): String = buildJsonObject {
    put("bookmarks", buildJsonArray {
        for (b in book.bookmarks) add(buildJsonObject {
            put("id", b.id)
            put("episode", b.episodeId)
            put("at", b.positionMs)
            put("note", b.note)
            put("created", b.createdAtMs)
        })
    })
    put("known", buildJsonArray {
        for (k in book.known.values) add(buildJsonObject {
            put("item", encodePlayable(k.item))
            put("show", k.showTitle)
        })
    })
}.toString()

private fun parseArray(text: String): JsonArray? = runCatching { Json.parseToJsonElement(text) as? JsonArray }.getOrNull()

private fun itemOf(e: JsonElement): PlayableItem? = (e as? JsonObject)?.let { decodePlayable(it.toString()) }

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
